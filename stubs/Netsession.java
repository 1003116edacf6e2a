import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// STAND-IN for the publisher's online session, which cannot be had here. It keeps the
// scores submitted to it in memory, best first, answers getScores from them and shows
// board 0 on its screen (131), which a key or command leaves.
public final class Netsession {
    private final Hashtable boards = new Hashtable();
    private boolean left;

    public void submit(int board, int[] scores, byte[] data) {
        Vector list = (Vector) boards.get(new Integer(board));
        if (list == null)
            boards.put(new Integer(board), list = new Vector());
        for (int i = 0; i < scores.length; i++) {
            int at = 0;
            while (at < list.size() && ((Integer) list.elementAt(at)).intValue() >= scores[i])
                at++;
            list.insertElementAt(new Integer(scores[i]), at);
        }
    }

    // the best count scores of a board, 0 where there are fewer
    public int[] getScores(int board, int count) {
        int[] scores = new int[count];
        Vector list = (Vector) boards.get(new Integer(board));
        for (int i = 0; list != null && i < count && i < list.size(); i++)
            scores[i] = ((Integer) list.elementAt(i)).intValue();
        return scores;
    }

    public void open(int mode) {
        left = false;
    }

    // non-zero once the screen was left
    public int update(int dt) {
        int result = left ? 1 : 0;
        left = false;
        return result;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.drawString("Online session", 4, 4, Graphics.TOP | Graphics.LEFT);
        int[] best = getScores(0, 5);
        for (int i = 0; i < best.length; i++)
            g.drawString((i + 1) + ". " + best[i], 4, 24 + i * 16, Graphics.TOP | Graphics.LEFT);
    }

    public void keyEvent(int key, int type) {
        if (type == 0 || type == 3)
            left = true;
    }
}
