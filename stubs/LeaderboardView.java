import javax.microedition.lcdui.Graphics;

// STAND-IN for the publisher's leaderboard service, which cannot be had here. Its screen
// (133) lists the best scores that the online session stand-in holds; a key or command
// leaves it.
public final class LeaderboardView {
    private static boolean left;

    // non-zero once the screen was left
    public static int update(int dt) {
        int result = left ? 1 : 0;
        left = false;
        return result;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.drawString("Leaderboard", 4, 4, Graphics.TOP | Graphics.LEFT);
        int[] best = KeyInput.getNetSession().getScores(0, 5);
        for (int i = 0; i < best.length; i++)
            g.drawString((i + 1) + ". " + best[i], 4, 24 + i * 16, Graphics.TOP | Graphics.LEFT);
    }

    public static void keyEvent(int key, int type) {
        if (type == 0 || type == 3)
            left = true;
    }
}
