import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 6: practice, a match against the computer with the tutorial hints, step by step.
public class PracticeTest {
    @Test
    public void practiceShowsTheHintsStepByStepAndEndsAfterOneEnd() throws Exception {
        Phone.startToMainMenu(null);
        Phone.choose(1, 3);
        Phone.choose(4, 13);
        Phone.press(Phone.FIRE);
        Phone.at(129);
        final StringBuffer steps = new StringBuffer();
        Phone.play(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Each step is added once per run of it, however often the condition is polled.
                int step = Phone.getInt(Phone.match(), "tutorialStep");
                if (step != 0 && !steps.toString().endsWith(" " + step))
                    steps.append(" ").append(step);
                if (Phone.state() == 10 && step == 0)
                    Phone.press(Phone.FIRE);
                // In state 10 with no hint showing, 5 passes the end's score. Playing stops at
                // step 9.
                return step == 9;
            }
        });
        // the welcome and the jack, then the player's first throw: aim, stepping up, power and
        // direction (the computer may throw first); at last the end's score and the results
        assertTrue(steps.toString(), steps.toString().startsWith(" 4 1 "));
        // Step 3 through step 6 must appear together, with no other step between them.
        assertTrue(steps.toString(), steps.toString().indexOf(" 3 10 5 6 ") != -1);
        assertTrue(steps.toString(), steps.toString().endsWith(" 8 9"));
        int[] scores = Phone.match().getScores();
        // After the one end, one side has at least a point.
        assertTrue("one end decides a practice match", Math.max(scores[0], scores[1]) >= 1);

        Phone.play(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 12)
                    Phone.press(Phone.FIRE);
                return Phone.state() == 13;
            }
        });
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(3);
    }
}
