/*
 * Runs the game as a fixed-rate loop. Canvas callbacks only queue events, and the loop thread
 * drains that queue, calls tick with the elapsed milliseconds, then repaints and waits for the
 * paint before sleeping. Subclasses supply tick, paint, onKey and onCommand, and the canvas paints
 * the game first and the soft-key bar over it. getInstance returns the most recently constructed
 * instance, and the static midlet must be set before the loop ends, since the loop calls
 * notifyDestroyed on it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game loop and its full-screen canvas. The game's paint(Graphics) is final in
// DCJack, so the canvas is held here: it paints the game, then the soft-key bar.
public abstract class Engine implements Runnable {
    private static Engine instance;
    static MIDlet midlet;
    public boolean quitRequested;
    private final Vector events = new Vector();
    private boolean hidden;

    final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
            Engine.this.paint(g);
            KeyInput.paintCommands(g);
        }

        // A soft key bound to a shown command posts that command as type 3; any other key posts
        // its raw code as type 0.
        protected void keyPressed(int key) {
            int command = KeyInput.softKeyCommand(key);
            if (command != -1)
                post(command, 3);
            else
                post(key, 0);
        }

        protected void keyReleased(int key) {
            post(key, 1);
        }

        protected void keyRepeated(int key) {
            post(key, 2);
        }

        protected void hideNotify() {
            hidden = true;
            post(0, -1);
        }

        // Resume (5) is posted only after a hideNotify, so the first time the canvas is shown
        // nothing is posted.
        protected void showNotify() {
            if (hidden)
                post(5, -1);
            hidden = false;
        }
    };

    public Engine() {
        instance = this;
        canvas.setFullScreenMode(true);
    }

    public static Engine getInstance() {
        return instance;
    }

    public abstract void tick(int elapsed);

    public abstract void paint(Graphics g);

    // key code or command id, then 0 pressed, 1 released, 2 repeated, 3 command
    public abstract void onKey(int key, int type);

    // 0 and 1 pause, 5 resume
    public abstract void onCommand(int command);

    // type -1: a lifecycle command for onCommand
    final void post(int key, int type) {
        events.addElement(new int[]{key, type});
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!quitRequested) {
            long now = System.currentTimeMillis();
            // Events are handled in arrival order before tick, so input from the last frame takes
            // effect in this one.
            while (!events.isEmpty()) {
                int[] event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
                if (event[1] == -1)
                    onCommand(event[0]);
                else
                    onKey(event[0], event[1]);
            }
            tick((int) (now - last));
            last = now;
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                // Sleeps out the rest of a 30 ms frame, at least 1 ms: a frame that took 12 ms
                // sleeps 18, and one that took 40 ms sleeps 1.
                Thread.sleep(Math.max(1, 30 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException ignored) {
            }
        }
        midlet.notifyDestroyed();
    }
}
