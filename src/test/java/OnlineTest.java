/*
 * Starts with three app properties, which Phone writes into a temporary JAD, checks which
 * main-menu items show, wins a match with a bonus of 400, and follows that score into the session
 * and the achievements page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Job 11: with the app settings that enable them, the online session, leaderboard and
// achievements (through their stand-ins).
public class OnlineTest {
    @Test
    public void aMatchScoreReachesTheOnlineSessionAndTheAchievements() throws Exception {
        Phone.startToMainMenu("Online-Session: on\nLeaderboard: on\nAchievements: on\n");
        // Item 2 is hidden, while items 3, 5 and 6 show.
        assertNull("the local high scores give way to the session", Phone.lines(Phone.form(), 2));
        assertNotNull(Phone.lines(Phone.form(), 3));
        assertNotNull(Phone.lines(Phone.form(), 5));
        assertNotNull(Phone.lines(Phone.form(), 6));

        Phone.versusMatch(0);
        Phone.endMatch('1', 400);
        Phone.at(4);
        // The session's first score equals the 400 bonus given to the first side.
        assertEquals(400, KeyInput.getNetSession().getScores(0, 1)[0]);
        Phone.press(Phone.SOFT_RIGHT, 2, 3);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);

        Phone.choose(3, 131);
        Phone.press(Phone.FIRE, 1, 0);
        Phone.choose(6, 132);
        assertEquals("Best score: 400", Phone.get(AchievementsView.class, "text"));
        Phone.press(Phone.FIRE, 1, 0);
        Phone.choose(5, 133);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
    }
}
