import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 1: the start, from the loading bar and the splash through the first-start language list
// and the message screen to the main menu.
public class StartTest {
    @Test
    public void firstStartAsksTheLanguageThenShowsTheMainMenu() throws Exception {
        Phone.startToMainMenu(null);
        assertEquals("full screen: the whole display of the phone", 220, KeyInput.screenHeight());
        assertEquals("en", KeyInput.getLanguageCode());
        assertEquals(KeyInput.getText(84), Phone.lines(Phone.form(), 1)[0]);
    }
}
