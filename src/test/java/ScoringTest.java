import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// The rule each end is scored by: the side with the ball nearest the jack scores one point for
// each of its balls nearer than the other side's best ball. The balls are laid out while the
// match is paused; the match scores the end when it goes on.
public class ScoringTest {
    private static RaceScreen match;

    // x offsets from the jack of the first side's four balls, then of the second side's
    private static void scoreAnEnd(int[] offsets) throws Exception {
        // The test waits for aiming with no hint up, then pauses so the balls are moved while the
        // match is stopped.
        Phone.play(new Phone.Condition() {
            public boolean holds() {
                return Phone.state() == 3 && Phone.getInt(match, "tutorialStep") == 0;
            }
        });
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(16);
        int jack = Phone.getInt(match, "jackIndex");
        int[] x = (int[]) Phone.get(match, "posX");
        int[] y = (int[]) Phone.get(match, "posY");
        // Jack and balls all lie on y = 12000, so each distance is just the x offset.
        x[jack] = 60000;
        y[jack] = 12000;
        for (int i = 0; i < 4; i++) {
            // Even indices are the first side's balls and odd indices the second side's.
            x[2 * i] = 60000 + offsets[i];
            x[2 * i + 1] = 60000 + offsets[4 + i];
            y[2 * i] = y[2 * i + 1] = 12000;
        }
        Phone.set(match, "blinkTimer", new Integer(3000));
        Phone.set(match, "state", new Integer(7));
        // Resuming the match then scores the end from this layout.
        Phone.choose(0, 129);
        Phone.play(new Phone.Condition() {
            public boolean holds() {
                return Phone.state() == 10;
            }
        });
    }

    @Test
    public void theNearestSideScoresItsBallsNearerThanTheOthersBest() throws Exception {
        Phone.startToMainMenu(null);
        Phone.versusMatch(0);
        match = Phone.match();
        // The first side is at 1000, 2000, 9000 and 20000, and the second side's best is 5000. The
        // first side's 1000 and 2000 beat that, which gives 2 - 0.
        scoreAnEnd(new int[]{1000, -2000, 9000, 20000, 5000, -6000, 7000, 30000});
        assertArrayEquals(new int[]{2, 0}, new int[]{match.getScores()[0], match.getScores()[1]});
        // The score screen is passed, and the test waits for the next end in state 2.
        Phone.play(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 10 && Phone.getInt(match, "tutorialStep") == 0)
                    Phone.press(Phone.FIRE);
                return Phone.state() == 2;
            }
        });
        // The second side's 500 beats the first side's best of 800. Only that one second-side ball
        // is nearer than 800, so the totals become 2 - 1.
        scoreAnEnd(new int[]{800, 4000, -900, 5000, -500, 3000, 7000, 9000});
        assertArrayEquals(new int[]{2, 1}, new int[]{match.getScores()[0], match.getScores()[1]});
    }
}
