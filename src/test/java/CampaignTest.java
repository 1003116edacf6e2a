/*
 * Plays a campaign end to end through the phone harness. A won match is followed through its
 * result pages back to the level list, and a new GameScene on the same game reads the kept
 * progress back. Starting a new campaign clears that progress, and a lost match leaves the counts
 * unchanged. Screens are checked by their form items' text against text ids of the current
 * language.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Job 3: the campaign, from the side and the level carousel to the rank and unlock pages,
// kept in the record store and offered as "continue"; a new campaign resets it.
public class CampaignTest {
    /**
     * Joins an item's wrapped lines with spaces, so a label split over two lines compares as one
     * string; null when Phone.lines gives none.
     */
    private static String line(int item) {
        String[] lines = Phone.lines(Phone.form(), item);
        if (lines == null)
            return null;
        String text = lines[0];
        for (int i = 1; i < lines.length; i++)
            text += " " + lines[i];
        return text;
    }

    @Test
    public void aWonMatchRaisesTheRankOpensALevelAndIsKeptALostOneDoesNot() throws Exception {
        Phone.startToMainMenu(null);
        Phone.choose(1, 3);
        assertEquals(KeyInput.getText(98), line(0));
        Phone.choose(0, 5);
        Phone.choose(1, 4);
        assertEquals("Village Square: Rookie", line(0));
        assertEquals(KeyInput.getText(105), line(1));
        // State 0 for the first level and 1 for the three locked ones.
        assertArrayEquals("locked levels cannot be chosen", new int[]{0, 1, 1, 1},
                (int[]) Phone.get(Phone.form(), "itemStates"));
        Phone.press(Phone.FIRE);
        Phone.at(6);
        assertEquals("one win opens the next level", KeyInput.getText(138), line(1));
        assertNull(line(2));
        Phone.press(Phone.FIRE);
        Phone.at(25);
        Phone.press(Phone.FIRE);
        Phone.endMatch('1', 0);

        // The pages after the win are checked in order: states 17, 18 and 22, then back to the
        // level list at 4.
        Phone.at(17);
        assertEquals(KeyInput.getText(116), line(0));
        assertNull(line(1));
        assertEquals("Trophy: Village Square", line(4));
        Phone.press(Phone.FIRE);
        Phone.at(18);
        assertEquals(KeyInput.getText(117), line(0));
        assertNull(line(1));
        Phone.press(Phone.FIRE);
        Phone.at(22);
        assertEquals(KeyInput.getText(120), line(0));
        Phone.press(Phone.FIRE);
        Phone.at(4);
        assertEquals("Village Square: Contender", line(0));
        assertEquals("Beach: Rookie", line(1));

        // a restart reads the progress back and offers to continue
        GameScene restarted = new GameScene(Phone.game, null, null, null);
        assertArrayEquals(new int[]{1, 0, 0, 0}, (int[]) Phone.get(restarted, "levelCounts"));
        assertArrayEquals(new int[]{1, 1, 0, 0}, (int[]) Phone.get(restarted, "levelUnlocked"));
        // With progress kept, filterText gives text 97 for that entry.
        assertEquals(KeyInput.getText(97), restarted.filterText(3, 97, null));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT, 1, 3);
        assertEquals(KeyInput.getText(97), line(0));
        Phone.choose(1, 7);
        Phone.choose(1, 30);
        assertEquals("the side of the campaign that ended", KeyInput.getText(199),
                ((String[]) Phone.get(Phone.form(), "titleLines"))[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, 1, 5);
        // After the new campaign, a fresh scene reads every count as zero and only the first level
        // as open.
        restarted = new GameScene(Phone.game, null, null, null);
        assertArrayEquals(new int[]{0, 0, 0, 0}, (int[]) Phone.get(restarted, "levelCounts"));
        assertArrayEquals(new int[]{1, 0, 0, 0}, (int[]) Phone.get(restarted, "levelUnlocked"));

        // a lost match: the panel offers another try or the levels
        Phone.choose(0, 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, 1, 25);
        Phone.press(Phone.FIRE);
        // A lost match: the phone harness ends it with key '3' instead of '1'.
        Phone.endMatch('3', 0);
        Phone.at(9);
        Phone.choose(2, 4);
        assertEquals("no win counted", "Village Square: Rookie", line(0));
    }
}
