/*
 * Starts the game only on the first startApp and runs its loop on a new thread; pause posts
 * command 1 and destroy asks the loop to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: creates the game, shows its canvas and runs its loop.
public class DCJackMIDlet extends MIDlet {
    private DCJack game;

    protected void startApp() {
        if (game != null)
            return;
        // Must be set before defaultLanguage, which reads the app properties through it.
        Engine.midlet = this;
        KeyInput.setLanguage(KeyInput.defaultLanguage());
        game = new DCJack();
        Display.getDisplay(this).setCurrent(game.canvas);
        new Thread(game).start();
    }

    protected void pauseApp() {
        game.post(1, -1);
    }

    protected void destroyApp(boolean unconditional) {
        game.quitRequested = true;
    }
}
