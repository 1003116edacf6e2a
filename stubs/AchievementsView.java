import javax.microedition.lcdui.Graphics;

// STAND-IN for the publisher's achievements service, which cannot be had here. Its
// screen (132) shows the text the game gives it; a key or command leaves it.
public final class AchievementsView {
    private static String text;
    private static boolean left;

    public static void setText(String s) {
        text = s;
    }

    // non-zero once the screen was left
    public static int update(int dt) {
        int result = left ? 1 : 0;
        left = false;
        return result;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.drawString("Achievements", 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, 4, 24, Graphics.TOP | Graphics.LEFT);
    }

    public static void keyEvent(int key, int type) {
        if (type == 0 || type == 3)
            left = true;
    }
}
