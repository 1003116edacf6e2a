/*
 * Walks the main menu and its sub-pages with the direction keys, 5 and the soft keys, then types
 * the unlock sequence and checks that every level on the level page becomes playable and
 * choosable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Job 2: the menus answer 2/8, 5 and the soft keys; the key sequence opens every level.
public class MenuTest {
    @Test
    public void keysAndSoftKeysMoveSelectAndGoBackAndTheSequenceOpensEveryLevel() throws Exception {
        Phone.startToMainMenu(null);
        // the player's name, the online session, leaderboard and achievements are hidden
        assertNull(Phone.lines(Phone.form(), 0));
        assertNull(Phone.lines(Phone.form(), 3));
        assertEquals(1, Phone.form().focusIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // From item 1 the first 8 goes to item 2, and the second jumps over hidden item 3 to item
        // 4.
        assertEquals("8 skips the hidden entries", 4, Phone.form().focusIndex);
        Phone.press(Phone.UP);
        assertEquals(2, Phone.form().focusIndex);
        Phone.press(Phone.UP);
        // The left soft key on item 1 opens page 3, the same page that choosing item 1 opens.
        Phone.press(Phone.SOFT_LEFT);
        Phone.at(3);
        Phone.choose(1, 7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(0);
        Phone.choose(4, 8);
        Phone.choose(3, 12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(0);

        // the unlock-all sequence
        int[] sequence = {'2', '4', '2', '6', '7', '4', '6', '6'};
        for (int i = 0; i < sequence.length; i++)
            Phone.press(sequence[i]);
        // The sequence raises a notice in the view's overlay and marks all four levels playable.
        FormList notice = (FormList) Phone.get(Phone.view(), "overlay");
        assertEquals(KeyInput.getText(203), Phone.lines(notice, 0)[0]);
        assertArrayEquals(new int[]{1, 1, 1, 1}, (int[]) Phone.get(Phone.view(), "levelPlayable"));
        Phone.choose(1, 3);
        Phone.choose(2, 5);
        Phone.choose(0, 4);
        int[] states = (int[]) Phone.get(Phone.form(), "itemStates");
        // A state of 0 for every item means none of them is locked.
        assertArrayEquals("every level can be chosen", new int[]{0, 0, 0, 0}, states);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(KeyInput.getText(104), Phone.lines(Phone.form(), 3)[0]);
    }
}
