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
        assertNull("the local high scores give way to the session", Phone.lines(Phone.form(), 2));
        assertNotNull(Phone.lines(Phone.form(), 3));
        assertNotNull(Phone.lines(Phone.form(), 5));
        assertNotNull(Phone.lines(Phone.form(), 6));

        Phone.choose(1, 3);
        Phone.choose(2, 5);
        Phone.choose(0, 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, 1, 25);
        Phone.press(Phone.FIRE, 1, 129);
        final RaceScreen match = Phone.match();
        Phone.set(match, "debugKeys", Boolean.TRUE);
        Phone.play(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 3)
                    Phone.press('1');
                return Phone.state() == 12;
            }
        });
        Phone.set(match, "bonusOne", new Integer(400));
        Phone.play(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 12)
                    Phone.press(Phone.FIRE);
                if (Phone.state() == 13)
                    Phone.press(Phone.SOFT_RIGHT);
                return Phone.page() != 129;
            }
        });
        Phone.at(4);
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
