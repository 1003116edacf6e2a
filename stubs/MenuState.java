import javax.microedition.lcdui.Graphics;

// STAND-IN for the publisher's player profile and menu, which cannot be had here. The
// player's name is the app property Player-Name (none when absent); with no name it has
// nothing to show, and its screens (135-137) end at once. A key or command leaves them.
public final class MenuState {
    private final String playerName = Engine.midlet.getAppProperty("Player-Name");
    private boolean left;

    public String getPlayerName() {
        return playerName;
    }

    // whether it has anything to show
    public boolean open(int mode) {
        left = false;
        return playerName != null;
    }

    // 0 while shown, 4 once left
    public int update(int dt) {
        int result = left || playerName == null ? 4 : 0;
        left = false;
        return result;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.drawString("Player: " + playerName, 4, 4, Graphics.TOP | Graphics.LEFT);
    }

    public void keyEvent(int key, int type) {
        if (type == 0 || type == 3)
            left = true;
    }
}
