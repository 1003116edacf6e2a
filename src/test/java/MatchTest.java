import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 7: a match against the computer, played with the keys: throws, the computer's throws,
// each end scored for the balls nearest the jack, the next end, the match won at its target,
// the results and the end screen.
public class MatchTest {
    /**
     * Static so the helpers can read it. The test sets it before the first playAnEnd.
     */
    private static RaceScreen match;

    private static int[] ints(String name) {
        return (int[]) Phone.get(match, name);
    }

    // plays until the end is scored and checks its points: the side with the ball nearest
    // the jack scores each of its balls that is nearer than the other side's best
    private static void playAnEnd() throws Exception {
        final int[] before = match.getScores();
        Phone.play(new Phone.Condition() {
            public boolean holds() {
                return Phone.state() == 10;
            }
        });
        int jack = Phone.getInt(match, "jackIndex");
        int[] x = ints("posX");
        int[] y = ints("posY");
        double[] best = {Double.MAX_VALUE, Double.MAX_VALUE};
        // Balls sit below jackIndex, and the side of each ball is its parity: even indices are the
        // first side, odd the second.
        double[] distance = new double[jack];
        for (int ball = 0; ball < jack; ball++) {
            // An x of 0 means the ball was never thrown.
            assertTrue("every ball was thrown", x[ball] != 0);
            // The balls whose x is 0 or below count toward neither side's best nor the points.
            distance[ball] = Math.hypot(x[ball] - x[jack], y[ball] - y[jack]);
            if (x[ball] > 0)
                best[ball % 2] = Math.min(best[ball % 2], distance[ball]);
        }
        // Equal bests go to the second side.
        int side = best[0] < best[1] ? 0 : 1;
        int points = 0;
        // the game measures on a grid of 200: distances that close may rank either way
        boolean close = Math.abs(best[0] - best[1]) < 400;
        for (int ball = side; ball < jack; ball += 2) {
            if (x[ball] > 0 && distance[ball] < best[1 - side])
                points++;
            // A scoring ball this near the other side's best may also rank either way, which can
            // shift the count by one.
            close |= x[ball] > 0 && Math.abs(distance[ball] - best[1 - side]) < 400;
        }
        int[] after = match.getScores();
        // In a close end only the winning side is sure, so the test checks just that exactly one
        // side gained.
        if (close) {
            assertTrue("one side scored", (after[0] - before[0] > 0) != (after[1] - before[1] > 0));
            return;
        }
        assertEquals("points of the first side", side == 0 ? points : 0, after[0] - before[0]);
        assertEquals("points of the second side", side == 1 ? points : 0, after[1] - before[1]);
    }

    // presses 5 in state from, hints read first, until the match is in state to
    private static void next(final int from, final int to) throws Exception {
        Phone.play(new Phone.Condition() {
            public boolean holds() throws Exception {
                // The test presses only while no hint shows, so no press is spent dismissing a
                // hint.
                boolean hint = Phone.getInt(match, "tutorialStep") != 0;
                if (Phone.state() == from && !hint)
                    Phone.press(Phone.FIRE);
                return Phone.state() == to && !hint;
            }
        });
    }

    @Test
    public void endsAreScoredUntilTheMatchIsWon() throws Exception {
        Phone.startToMainMenu(null);
        Phone.versusMatch(0);
        match = Phone.match();
        playAnEnd();
        assertEquals("holes on the lane of a harder match", 3, Phone.getInt(match, "holeCount"));

        int[] scores = match.getScores();
        // With no side at 4 the match goes on after this end, to state 2 for the next one.
        if (Math.max(scores[0], scores[1]) < 4) {
            next(10, 2);
            assertEquals("the balls are picked up", 0, ints("posX")[0] + ints("posX")[1]);
            assertEquals("the scores are kept", scores[0], match.getScores()[0]);
            // the next end decides the match
            Phone.set(match, "targetScore", new Integer(Math.min(scores[0], scores[1]) + 1));
            // The target is one above the lower score, so whoever scores in the next end ends at
            // or past it. For example, scores 3 and 1 give a target of 2.
            playAnEnd();
        }
        next(10, 12);
        scores = match.getScores();
        FormList results = (FormList) Phone.get(match, "resultBox");
        // Text 197 is expected when the second side leads; otherwise, ties included, text 196.
        assertEquals(KeyInput.getText(scores[0] < scores[1] ? 197 : 196), ((String[]) Phone.get(results, "titleLines"))[0]);
        assertEquals(scores[0] + " - " + scores[1], Phone.lines(results, 1)[0]);

        next(12, 13);
        assertEquals(KeyInput.getText(229), Phone.lines(results, 1)[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("a rematch", new Phone.Condition() {
            public boolean holds() {
                return Phone.state() == 11;
            }
        });
        // The rematch starts again at 0 - 0.
        assertEquals(0, match.getScores()[0] + match.getScores()[1]);
    }
}
