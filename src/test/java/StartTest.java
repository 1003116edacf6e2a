import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 1: the start, from the loading bar to the main menu.
public class StartTest {
    @Test
    public void firstStartAsksTheLanguageThenShowsTheMainMenu() throws Exception {
        Phone.startToMainMenu(null);
        assertEquals("en", KeyInput.getLanguageCode());
    }
}
