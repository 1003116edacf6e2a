/*
 * Opens the help page from the main menu, visits four topics and every opponent page, checks each
 * shows the start of its text, backs out with the right soft key, and then opens the about page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 10: the help topics and the about page.
public class HelpTest {
    /**
     * The first wrapped line of item 0 must begin the full text, because wrapping splits it.
     */
    private static void shows(int page, int text) throws Exception {
        Phone.at(page);
        assertTrue(KeyInput.getText(text).startsWith(Phone.lines(Phone.form(), 0)[0]));
    }

    @Test
    public void helpTopicsAndAboutShowTheirTexts() throws Exception {
        Phone.startToMainMenu(null);
        Phone.choose(7, 10);
        // Each row holds a menu index, the page it opens and the text that page shows.
        int[][] topics = {{0, 1, 52}, {1, 11, 53}, {2, 33, 54}, {4, 19, 58}};
        for (int i = 0; i < topics.length; i++) {
            Phone.choose(topics[i][0], topics[i][1]);
            shows(topics[i][1], topics[i][2]);
            assertTrue("a long text wraps", Phone.lines(Phone.form(), 0).length > 1);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.at(10);
        }
        // the opponents: one page each, with the opponent's traits
        Phone.choose(3, 29);
        // Opponent i shows text 162 + i as its first item and text 107 + i as its second.
        int[][] opponents = {{0, 20}, {1, 21}, {2, 23}, {3, 24}};
        for (int i = 0; i < opponents.length; i++) {
            Phone.choose(opponents[i][0], opponents[i][1]);
            assertEquals(KeyInput.getText(162 + i), Phone.lines(Phone.form(), 0)[0]);
            assertEquals(KeyInput.getText(107 + i), Phone.lines(Phone.form(), 1)[0]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.at(29);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(0);
        Phone.choose(8, 2);
        shows(2, 57);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(0);
    }
}
