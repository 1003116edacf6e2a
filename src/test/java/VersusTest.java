/*
 * Plays one match against the computer and checks that its score is kept. After the menu choices,
 * it checks the form's first line and itemStates and starts a versus match. It then asserts both
 * player names and that playerTwoType is 2. The match ends with 250, and more key presses and a
 * choice show a five-line list with 250 first and zeros after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 4: a match against the computer on an open level, with a side; the best scores are
// kept and listed.
public class VersusTest {
    @Test
    public void theMatchScoreGoesIntoTheKeptHighScores() throws Exception {
        Phone.startToMainMenu(null);
        Phone.choose(1, 3);
        Phone.choose(2, 5);
        Phone.choose(1, 4);
        assertEquals(KeyInput.getText(101), Phone.lines(Phone.form(), 0)[0]);
        assertArrayEquals(new int[]{0, 1, 1, 1}, (int[]) Phone.get(Phone.form(), "itemStates"));
        Phone.press(Phone.SOFT_RIGHT, 3, 0);
        Phone.versusMatch(1);
        RaceScreen match = Phone.match();
        assertEquals("the chosen side plays", KeyInput.getText(100), Phone.get(match, "playerOneName"));
        assertEquals(KeyInput.getText(166), Phone.get(match, "playerTwoName"));
        assertEquals("the computer plays the other side", 2, Phone.getInt(match, "playerTwoType"));
        Phone.endMatch('1', 250);
        Phone.at(4);
        Phone.press(Phone.SOFT_RIGHT, 2, 3);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
        Phone.choose(2, 32);
        assertArrayEquals(new String[]{"1. 250", "2. 0", "3. 0", "4. 0", "5. 0"}, Phone.lines(Phone.form(), 0));
        // A newly built GameScene must read back the same five scores, so the 250 is held
        // somewhere beyond the scene that recorded it.
        GameScene restarted = new GameScene(Phone.game, null, null, null);
        assertArrayEquals(new int[]{250, 0, 0, 0, 0}, (int[]) Phone.get(restarted, "highScores"));
    }
}
