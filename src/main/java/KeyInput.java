/*
 * Holds the static state the game shares: the texts of one language, settings read from app
 * properties, soft-key bindings and the commands now shown, cached resource bytes, the images for
 * sprite kinds, the record-store save mode and a single sound player. Texts come from /<code>.txt
 * and other resources from class-path files named by their numeric id, all read through read.
 * Screen size, game actions and repaints go through Engine's instance canvas, and settings go
 * through Engine.midlet, so those calls need the game constructed first.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The framework's static helper: texts, languages, settings, keys, commands, screen,
// records, sound and resources. Resources are class-path files named by their id.
public final class KeyInput {
    /**
     * A language's number, as used by setLanguage(int) and defaultLanguage, is its index here; the
     * second entry is its file code.
     */
    private static final String[][] languages = {{"English", "en"}, {"Fran\u00e7ais", "fr"}};
    // app properties behind getSetting(n)
    private static final String[] settings = {null, null, null, "Online-Session", null, "Leaderboard",
            "Achievements", "Fixed-Language", null, null, "Save-Mode"};
    /**
     * Indexed by digit: key '2' cycles a, b, c, then 2.
     */
    private static final String[] keyLetters = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6",
            "pqrs7", "tuv8", "wxyz9"};
    private static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Integer text id to text, for the current language only.
     */
    private static final Hashtable texts = new Hashtable();
    private static String languageCode;
    /**
     * Resource bytes by Integer id, filled by loadBytes.
     */
    private static final Hashtable loaded = new Hashtable();
    /**
     * Indexed by element kind 0-255; Sprite's paint draws these, and a kind with no image is drawn
     * as an outline.
     */
    static final Image[] images = new Image[256];

    // command id -> label text, icon and side (0 left soft key, else right)
    private static final int[] labels = new int[16];
    private static final int[] sides = new int[16];
    private static final Image[] icons = new Image[16];
    /**
     * Shown commands in the order added; the newest one on each side is the one its soft key
     * gives.
     */
    private static final Vector commands = new Vector();

    private static boolean saveMode;
    private static Player player;
    private static int volume;
    private static int soundLevel;
    private static Netsession netSession;
    private static MenuState menuState;

    static {
        // Default bindings: commands 0, 1 and 3 on the left, 5 and 8 on the right, labelled by
        // text ids 10 to 15.
        bind(0, 10, null, 0);
        bind(5, 11, null, 2);
        bind(1, 12, null, 0);
        bind(3, 13, null, 0);
        bind(8, 15, null, 2);
    }

    public static String getText(int id) {
        // Null when the current language file has no line for the id.
        return (String) texts.get(new Integer(id));
    }

    // {0}..{9} in the text stand for args[0]..args[9]
    public static String format(String text, String[] args) {
        // Any '{' followed two characters later by '}' is a placeholder, and the middle character
        // minus '0' is the args index; every other character is copied. For example "x{1}y" with
        // args {"a","b"} gives "xby".
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}') {
                out.append(args[text.charAt(i + 1) - '0']);
                // Skips the index character and the closing brace.
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // {name, code} pairs
    public static String[][] getLanguages() {
        return languages;
    }

    // loads the texts of a language from /<code>.txt: one "id=text" a line (the game has
    // one pack of texts, 0)
    public static void setLanguage(int pack, String code) {
        languageCode = code;
        // Clearing first means ids missing from the new file read as null rather than keeping the
        // old language's text.
        texts.clear();
        String all = toText(read("/" + code + ".txt"));
        int start = 0;
        while (start < all.length()) {
            // The last line need not end with a newline, and trim also drops the '\r' of CRLF
            // files.
            int end = all.indexOf('\n', start);
            if (end == -1)
                end = all.length();
            String line = all.substring(start, end).trim();
            int split = line.indexOf('=');
            // split > 0 needs a non-empty id before '=', and '#' lines are comments. The text is
            // everything after the first '=', untrimmed, so "5= Go" keeps its leading space.
            if (split > 0 && !line.startsWith("#"))
                texts.put(Integer.valueOf(line.substring(0, split).trim()), line.substring(split + 1));
            start = end + 1;
        }
    }

    public static void setLanguage(int language) {
        setLanguage(0, languages[language][1]);
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    // the fixed language of setting 7, else the first
    public static int defaultLanguage() {
        // With no Fixed-Language property, or a code not in the table, language 0 is used.
        for (int i = 0; i < languages.length; i++)
            if (languages[i][1].equals(getSetting(7)))
                return i;
        return 0;
    }

    // the MIDlet's app property for setting n, null when absent
    public static String getSetting(int n) {
        // n indexes settings; for example, 7 reads Fixed-Language.
        return Engine.midlet.getAppProperty(settings[n]);
    }

    // the digit key code a key stands for: '2' up, '4' left, '5' select, '6' right, '8' down
    public static int getGameAction(int key) {
        // Non-negative codes are returned unchanged. Only negative device codes go through the
        // canvas's game-action mapping, so a device's up key becomes 50, which is '2'.
        if (key >= 0)
            return key;
        switch (Engine.getInstance().canvas.getGameAction(key)) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return key;
        }
    }

    // the digit 0-9 of a key, -1 for other keys
    public static int getDigit(int key) {
        // Key codes are character codes: '7' (55) gives 7.
        return key >= '0' && key <= '9' ? key - '0' : -1;
    }

    // multi-tap letters in mode 1, the digit itself in the other modes
    public static char[] getKeyChars(int key, int mode) {
        if (key < '0' || key > '9')
            return null;
        // Mode 1 gives the letters and then the digit, so '7' gives p, q, r, s, 7; other modes
        // give the digit character alone.
        return mode == 1 ? keyLetters[key - '0'].toCharArray() : new char[]{(char) key};
    }

    public static void bind(int command, int textId, Image icon, int side) {
        // command indexes the 16-entry arrays, so it must be 0-15.
        labels[command] = textId;
        icons[command] = icon;
        sides[command] = side;
    }

    public static void addCommand(int command, int flags) {
        // A command added twice is kept twice, and only clearKeys removes entries.
        commands.addElement(new Integer(command));
    }

    public static void clearKeys() {
        commands.removeAllElements();
    }

    // the command that soft key -6 (left) or -7 (right) gives, -1 for none
    static int softKeyCommand(int key) {
        // Key codes -6 and -7 are taken as the left and right soft keys.
        if (key != -6 && key != -7)
            return -1;
        // Searched newest first, so the last command added for a side wins; side 0 means left and
        // any other value right.
        for (int i = commands.size() - 1; i >= 0; i--) {
            int command = ((Integer) commands.elementAt(i)).intValue();
            if ((sides[command] == 0) == (key == -6))
                return command;
        }
        return -1;
    }

    static void paintCommands(Graphics g) {
        g.setFont(barFont);
        // Handles the left soft key first, then the right.
        for (int key = -6; key >= -7; key--) {
            int command = softKeyCommand(key);
            if (command == -1)
                continue;
            int anchor = key == -6 ? Graphics.LEFT : Graphics.RIGHT;
            int x = key == -6 ? 0 : screenWidth();
            // An icon is drawn in the bottom corner with no background box or label.
            if (icons[command] != null) {
                g.drawImage(icons[command], x, screenHeight(), anchor | Graphics.BOTTOM);
                continue;
            }
            String label = getText(labels[command]);
            g.setColor(0);
            // The black box is the label width plus 4 pixels, flush with its screen edge. The
            // label sits 2 pixels in from that edge and 1 above the bottom, in white.
            g.fillRect(key == -6 ? 0 : x - barFont.stringWidth(label) - 4, screenHeight() - softKeyHeight(),
                    barFont.stringWidth(label) + 4, softKeyHeight());
            g.setColor(16777215);
            g.drawString(label, key == -6 ? 2 : x - 2, screenHeight() - 1, anchor | Graphics.BOTTOM);
        }
    }

    public static int screenWidth() {
        return Engine.getInstance().canvas.getWidth();
    }

    public static int screenHeight() {
        return Engine.getInstance().canvas.getHeight();
    }

    // the bar at the bottom where the commands are shown
    public static int softKeyHeight() {
        // Two pixels taller than the small system font.
        return barFont.getHeight() + 2;
    }

    public static void repaintNow() {
        Engine.getInstance().canvas.repaint();
        // serviceRepaints blocks until the pending paint is done, so the screen is current when
        // this returns.
        Engine.getInstance().canvas.serviceRepaints();
    }

    // save mode on: records are created readable by the publisher's other applications
    public static void setSaveMode(boolean on) {
        // Only stores created after this are affected, because the auth mode passed on open
        // applies only when the store is created.
        saveMode = on;
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            // Each store holds one record, id 1: the first save adds it and later saves overwrite
            // it.
            RecordStore store = RecordStore.openRecordStore(name, true,
                    saveMode ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, true);
            try {
                if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            } finally {
                // Closed in finally so a failed write does not leave the store open; save failures
                // are dropped silently.
                store.closeRecordStore();
            }
        } catch (RecordStoreException ignored) {
        }
    }

    // null when the record was never saved
    public static byte[] loadRecord(String name) {
        try {
            // Opened without create, so a name never saved throws a RecordStoreException and the
            // method returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    // loops -1: for ever
    public static void playSound(int id, int loops) {
        // Only one sound plays at a time: the previous player is closed before the new one is
        // made.
        stopSound();
        byte[] data = loadBytes(id);
        if (data == null)
            return;
        try {
            // The format comes from the first byte: 'M' is played as MIDI and anything else as
            // WAV.
            player = Manager.createPlayer(new ByteArrayInputStream(data), data[0] == 'M' ? "audio/midi" : "audio/x-wav");
            player.setLoopCount(loops);
            player.realize();
            // Applied after realize, using the last level given to applyVolume.
            applyVolume(volume);
            player.start();
        } catch (Exception e) {
            // Any failure closes the player, so no sound is left playing.
            stopSound();
        }
    }

    public static void stopSound() {
        if (player != null)
            player.close();
        player = null;
    }

    // level 0 (silent) to 3
    public static void applyVolume(int level) {
        // Stored even with no player, so the next playSound uses it.
        volume = level;
        if (player == null)
            return;
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null)
            control.setLevel(level * 100 / 3);
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    /**
     * A stored value kept apart from the level applyVolume uses.
     */
    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    // the bytes of resource id, kept until releaseResources; null when absent
    public static byte[] loadBytes(int id) {
        Integer key = new Integer(id);
        // Cached on the first read. An absent resource is not cached, so it is looked up again on
        // every call.
        byte[] data = (byte[]) loaded.get(key);
        if (data == null && (data = read("/" + id)) != null)
            loaded.put(key, data);
        return data;
    }

    public static void releaseResources() {
        loaded.clear();
    }

    // null when absent
    public static Image loadImage(int id) {
        try {
            // Not cached, unlike loadBytes: each call creates a new image.
            return Image.createImage("/" + id);
        } catch (IOException e) {
            return null;
        }
    }

    // a text resource, null when absent
    public static String getTextById(int id) {
        byte[] data = read("/" + id);
        return data == null ? null : toText(data);
    }

    // the image that sprite elements of kind slot show
    public static void addSprite(int slot, int id, Image image, int flags) {
        // Only the image is kept, and slot is masked to 0-255, so slot 257 shares the entry of
        // slot 1.
        images[slot & 0xFF] = image;
    }

    public static Netsession getNetSession() {
        // Created on first use and shared afterwards; the same applies to getMenuState.
        if (netSession == null)
            netSession = new Netsession();
        return netSession;
    }

    public static MenuState getMenuState() {
        if (menuState == null)
            menuState = new MenuState();
        return menuState;
    }

    static byte[] read(String name) {
        InputStream in = KeyInput.class.getResourceAsStream(name);
        if (in == null)
            return null;
        try {
            // Doubles as it fills: once 1024 bytes are in, the buffer becomes 2048, so each read
            // always has room to fill.
            byte[] buffer = new byte[1024];
            int length = 0;
            for (int n; (n = in.read(buffer, length, buffer.length - length)) != -1; ) {
                length += n;
                if (length == buffer.length) {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, length);
                    buffer = bigger;
                }
            }
            in.close();
            // Trimmed to the bytes actually read.
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static String toText(byte[] data) {
        try {
            // UTF-8 is tried first; if that encoding is unsupported, the platform default decodes
            // the bytes.
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }
}
