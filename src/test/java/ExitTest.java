/*
 * Boots the game to its main menu, picks item 9 and then item 0 of page 15, and waits until the
 * emulator's current MIDlet is no longer the captured one; the engine must then show a quit
 * request.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 13: exit from the main menu ends the MIDlet.
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.startToMainMenu(null);
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone.choose(9, 15);
        Phone.choose(0, 136);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertTrue(Engine.getInstance().quitRequested);
    }
}
