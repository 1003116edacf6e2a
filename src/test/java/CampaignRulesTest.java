/*
 * Exercises a single GameScene's campaign and score logic directly, setting its fields and calling
 * its methods by name through Phone's get, set and call instead of playing matches. The scene is
 * created once for the whole class, so the tests share its state: the level test starts with
 * resetLevels, and the language test puts savedLanguage back at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the campaign and the scores rest on: levels open at 1, 4 and 7 wins, a level
// counts three wins at most, a lost match counts none; the five best scores are kept in order;
// the language is asked for only while none is saved.
public class CampaignRulesTest {
    private static GameScene view;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu(null);
        view = Phone.view();
    }

    private static int[] ints(String name) {
        return (int[]) Phone.get(view, name);
    }

    /**
     * Sets the chosen level and a score pair, then applies the win logic as a finished match
     * would. Only a higher first score counts as a win, so 2 to 4 adds nothing.
     */
    private static void matchOn(int level, int mine, int theirs) {
        Phone.set(view, "selectedGroup", new Integer(level));
        ints("results")[0] = mine;
        ints("results")[1] = theirs;
        Phone.call(view, "applyLevelWin", new Class[0], new Object[0]);
    }

    @Test
    public void levelsOpenAtTheirWinTotals() {
        Phone.call(view, "resetLevels", new Class[0], new Object[0]);
        matchOn(0, 2, 4);
        assertArrayEquals("a lost match counts no win", new int[]{0, 0, 0, 0}, ints("levelCounts"));
        // One win on the first level already opens the second.
        matchOn(0, 4, 1);
        assertArrayEquals(new int[]{1, 1, 0, 0}, ints("levelUnlocked"));
        matchOn(0, 4, 1);
        matchOn(0, 4, 1);
        matchOn(0, 4, 1);
        assertArrayEquals("three wins at most", new int[]{3, 0, 0, 0}, ints("levelCounts"));
        assertArrayEquals(new int[]{1, 1, 0, 0}, ints("levelUnlocked"));
        matchOn(1, 4, 1);
        assertArrayEquals("the fourth win opens the third level", new int[]{1, 1, 1, 0}, ints("levelUnlocked"));
        matchOn(1, 4, 1);
        matchOn(1, 4, 1);
        assertArrayEquals(new int[]{1, 1, 1, 0}, ints("levelUnlocked"));
        matchOn(2, 4, 1);
        assertArrayEquals("the seventh win opens the last level", new int[]{1, 1, 1, 1}, ints("levelUnlocked"));
        // Condition 192 holds only once every level has three wins.
        assertFalse(view.checkCondition(192));
        matchOn(2, 4, 1);
        matchOn(2, 4, 1);
        matchOn(3, 4, 1);
        matchOn(3, 4, 1);
        // Eleven wins so far: three each on levels 0 to 2 and two on level 3, so the condition is
        // still false.
        assertFalse(view.checkCondition(192));
        matchOn(3, 4, 1);
        assertTrue("every level won three times", view.checkCondition(192));
    }

    @Test
    public void theFiveBestScoresAreKeptInOrder() {
        // Of these seven scores, 10 and 5 fall out, both 80s stay, and 90 goes to the top even
        // though it arrives last.
        int[] scores = {50, 80, 20, 80, 10, 5, 90};
        for (int i = 0; i < scores.length; i++)
            Phone.call(view, "addHighScore", new Class[]{int.class}, new Object[]{new Integer(scores[i])});
        assertArrayEquals(new int[]{90, 80, 80, 50, 20}, ints("highScores"));
    }

    @Test
    public void theLanguageIsAskedForOnlyWhileNoneIsSaved() {
        assertFalse("chosen at the start", view.checkCondition(203));
        Phone.set(view, "savedLanguage", new Integer(-1));
        assertTrue(view.checkCondition(203));
        // Restores the saved language for the other tests sharing this scene.
        Phone.set(view, "savedLanguage", new Integer(0));
    }
}
