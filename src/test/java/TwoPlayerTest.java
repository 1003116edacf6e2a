/*
 * Drives the game from the main menu through menu choices and key presses into a two-player match,
 * then keeps playing until both entries of the match's posX array are positive and the state is 7.
 * While it waits, the polled condition records whether state 4 ever appeared, and the test asserts
 * that it never did. It also checks both player names against texts 99 and 100, then leaves with
 * the right soft key and makes more choices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 5: two players on one phone, each throwing with the keys in turn.
public class TwoPlayerTest {
    @Test
    public void bothSidesAreThrownByThePlayers() throws Exception {
        Phone.startToMainMenu(null);
        Phone.choose(1, 3);
        Phone.choose(3, 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, 1, 25);
        Phone.press(Phone.FIRE, 1, 129);
        final RaceScreen match = Phone.match();
        final boolean[] computerThrew = {false};
        Phone.play(new Phone.Condition() {
            public boolean holds() {
                // The |= keeps the flag set once any poll has seen state 4, even if later polls
                // see another state.
                computerThrew[0] |= Phone.state() == 4;
                int[] x = (int[]) Phone.get(match, "posX");
                return x != null && x[0] > 0 && x[1] > 0 && Phone.state() == 7;
            }
        });
        assertEquals(KeyInput.getText(99), Phone.get(match, "playerOneName"));
        assertEquals(KeyInput.getText(100), Phone.get(match, "playerTwoName"));
        assertTrue("no computer player", !computerThrew[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(16);
        Phone.choose(5, 28);
        Phone.choose(0, 3);
    }
}
