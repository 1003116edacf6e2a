import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 8: the pause menu from the soft key during a match, and when the player leaves the
// application and comes back.
public class PauseTest {
    /**
     * Waits for aiming with no hint up, so the soft key goes to the pause menu.
     */
    private static void aiming() throws Exception {
        Phone.play(new Phone.Condition() {
            public boolean holds() {
                return Phone.state() == 3 && Phone.getInt(Phone.match(), "tutorialStep") == 0;
            }
        });
    }

    @Test
    public void theSoftKeyAndLeavingTheApplicationPauseTheMatch() throws Exception {
        Phone.startToMainMenu(null);
        Phone.choose(1, 3);
        Phone.choose(4, 13);
        Phone.press(Phone.FIRE, 1, 129);
        aiming();
        // The jack's x is kept so the test can check that resuming leaves the layout as it was.
        int jack = ((int[]) Phone.get(Phone.match(), "posX"))[Phone.getInt(Phone.match(), "jackIndex")];
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(16);
        assertNull("hidden entry", Phone.lines(Phone.form(), 2));
        // Item 3 of the pause menu is a spinner, not a plain entry.
        assertEquals("the sound", FormList.TYPE_SPINNER, ((int[]) Phone.get(Phone.form(), "itemTypes"))[3]);
        Phone.choose(1, 27);
        Phone.press(Phone.SOFT_RIGHT, 1, 16);
        Phone.choose(0, 129);
        aiming();
        assertEquals("the match goes on where it was", jack,
                ((int[]) Phone.get(Phone.match(), "posX"))[Phone.getInt(Phone.match(), "jackIndex")]);

        // an incoming call: another screen takes the display, then the game comes back
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen takes the display away from the game. The sleep gives it time to
        // react, and on return it stands on pause page 16.
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(Phone.game.canvas);
        Phone.at(16);
        // Item 5 leaves the match through page 28 back to page 3.
        Phone.choose(5, 28);
        Phone.choose(0, 3);
    }
}
