import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite data and animation. The data of a sprite id is a short[]: the animation count,
// then for each animation its frame count and frames; a frame is its time in ms, its
// element count and 5 shorts an element: kind, x, y, w, h (from the anchor).
public final class Sprite {
    // outline colours of element kinds that have no image
    private static final int[] colours = {8421504, 16777215, 16711680, 65535, 49152, 16776960, 16744448, 16711935};
    private static final Hashtable table = new Hashtable();
    /**
     * One animation of one 100 ms frame with one element of kind 0 at -8,-8, size 16 x 16. It is
     * 16 px wide with the anchor at its centre.
     */
    private static final short[] blank = {1, 1, 100, 1, 0, -8, -8, 16, 16};

    private final boolean loops;
    private short[][] animationData;
    // per animation: the offset of each frame in its data
    private int[][] frames;
    public int currentAnimation;
    private int loopCount;
    private int time;

    // every animation of the data
    public Sprite(short[] data, boolean loops) {
        this(new short[][]{data}, loops, true);
    }

    // the first animation of each data
    public Sprite(short[][] data, boolean loops) {
        this(data, loops, false);
    }

    private Sprite(short[][] data, boolean loops, boolean all) {
        this.loops = loops;
        Vector animations = new Vector();
        Vector sources = new Vector();
        for (int d = 0; d < data.length; d++) {
            int pos = 1;
            // With all false, only the first animation of each data is taken.
            for (int a = 0; a < (all ? data[d][0] : 1); a++) {
                int[] offsets = new int[data[d][pos++]];
                for (int f = 0; f < offsets.length; f++) {
                    offsets[f] = pos;
                    // A frame takes its time, its count and 5 shorts an element, so a one-element
                    // frame is 7 shorts.
                    pos += 2 + 5 * data[d][pos + 1];
                }
                animations.addElement(offsets);
                sources.addElement(data[d]);
            }
        }
        frames = new int[animations.size()][];
        animationData = new short[frames.length][];
        animations.copyInto(frames);
        sources.copyInto(animationData);
        // Starts on animation 0, looping or once as the constructor was told.
        setFrame(0);
    }

    // reads the sprite table: a line an entry, "ids kind animations frames ms x y w h [x y w h ...]"
    public static void loadAll() throws IOException {
        byte[] bytes = KeyInput.read("/sprites.txt");
        if (bytes == null)
            throw new IOException("/sprites.txt");
        String all = new String(bytes);
        for (int start = 0, end; start < all.length(); start = end + 1) {
            if ((end = all.indexOf('\n', start)) == -1)
                end = all.length();
            String line = all.substring(start, end).trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            Vector words = new Vector();
            for (int w = 0, space; w < line.length(); w = space + 1) {
                if ((space = line.indexOf(' ', w)) == -1)
                    space = line.length();
                if (space > w)
                    words.addElement(line.substring(w, space));
            }
            int[] v = new int[words.size()];
            // v[0] stays 0. Word 0 holds the id list, read after the data is built.
            for (int i = 1; i < v.length; i++)
                v[i] = Integer.parseInt((String) words.elementAt(i));
            // Four words an element follow the first five. "7 1 1 4 100 -5 -5 10 10" has 9 words,
            // so 1 element. Leftover words short of four are ignored.
            int elements = (v.length - 5) / 4;
            // One animation of 4 frames with 1 element gives 1 + 1 * (1 + 4 * 7) = 30 shorts.
            short[] data = new short[1 + v[2] * (1 + v[3] * (2 + 5 * elements))];
            int pos = 0;
            data[pos++] = (short) v[2];
            for (int a = 0; a < v[2]; a++) {
                data[pos++] = (short) v[3];
                for (int f = 0; f < v[3]; f++) {
                    // Every frame of every animation gets the same time and the same elements.
                    data[pos++] = (short) v[4];
                    data[pos++] = (short) elements;
                    for (int e = 0; e < elements; e++) {
                        data[pos++] = (short) v[1];
                        for (int k = 0; k < 4; k++)
                            data[pos++] = (short) v[5 + e * 4 + k];
                    }
                }
            }
            String ids = (String) words.elementAt(0);
            for (int s = 0, comma; s < ids.length(); s = comma + 1) {
                if ((comma = ids.indexOf(',', s)) == -1)
                    comma = ids.length();
                // All ids of a line share one array. A later line with the same id replaces it.
                table.put(Integer.valueOf(ids.substring(s, comma)), data);
            }
        }
    }

    // the data of a sprite id; a blank placeholder for ids without art
    public static short[] loadData(int id) {
        short[] data = (short[]) table.get(new Integer(id));
        // Every id without art shares the one blank array.
        return data == null ? blank : data;
    }

    public static short[][] loadFrames(int[] ids) {
        short[][] data = new short[ids.length][];
        for (int i = 0; i < ids.length; i++)
            data[i] = loadData(ids[i]);
        return data;
    }

    // the first frame of an animation of a sprite id, drawn into an image scale times its size
    public static Image loadImage(int id, int animation, int scale) {
        Sprite sprite = new Sprite(loadData(id), false);
        // Time is 0, so the image shows the first frame of that animation.
        sprite.setFrame(animation);
        Image image = Image.createImage(sprite.getWidth() * scale, sprite.getHeight() * scale);
        sprite.paint(image.getGraphics(), sprite.getOffsetX() * scale, sprite.getOffsetY() * scale, scale);
        return image;
    }

    public int getAnimationCount() {
        return frames.length;
    }

    // starts animation n from its beginning
    public void setFrame(int n) {
        // A looping sprite runs for ever. Any other sprite runs once.
        setAnimation(n, loops ? -1 : 1, true);
    }

    // loops -1: for ever
    public void setAnimation(int n, int loops, boolean restart) {
        // Asking for the same animation without restart keeps its time, so a finished one-shot
        // stays finished.
        if (restart || n != currentAnimation)
            time = 0;
        currentAnimation = n;
        loopCount = loops;
    }

    // advances the animation by dt ms
    public void setTime(int dt) {
        time += dt;
    }

    public boolean isDone() {
        // Loop count -1 is never done. Four frames of 100 ms played once are done at 400 ms.
        return loopCount >= 0 && time >= loopCount * duration();
    }

    public short[] getData() {
        return animationData[currentAnimation];
    }

    // the offset of the current frame's element count in getData()
    public int getDataOffset() {
        int[] offsets = frames[currentAnimation];
        if (isDone())
            return offsets[offsets.length - 1] + 1;
        // The frame times must total more than 0. A looping sprite at 100000 ms with 400 ms frames
        // comes back to t = 0.
        int t = time % duration();
        int f = 0;
        // Frame times are subtracted until t goes negative. With t = 150 and 100 ms frames, this
        // stops on frame 1.
        while ((t -= getData()[offsets[f]]) >= 0)
            f++;
        // The +1 skips the frame's time to its element count.
        return offsets[f] + 1;
    }

    // the width of the current frame
    public int getWidth() {
        // For the blank sprite, -8 to 8 gives 16.
        return bounds(2) - bounds(0);
    }

    public int getHeight() {
        return bounds(3) - bounds(1);
    }

    // the anchor's offset from the top-left of the current frame
    public int getOffsetX() {
        return -bounds(0);
    }

    public int getOffsetY() {
        return -bounds(1);
    }

    public void draw(Graphics g, int x, int y) {
        paint(g, x, y, 1);
    }

    // lets go of the data; the sprite is not used after this
    public void release() {
        animationData = null;
        frames = null;
    }

    private int duration() {
        int[] offsets = frames[currentAnimation];
        int total = 0;
        for (int f = 0; f < offsets.length; f++)
            total += getData()[offsets[f]];
        return total;
    }

    // side 0 left, 1 top, 2 right, 3 bottom of the current frame's elements
    private int bounds(int side) {
        short[] data = getData();
        int pos = getDataOffset();
        int edge = side < 2 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        for (int e = data[pos++]; e > 0; e--, pos += 5) {
            // side & 1 picks x for left and right, y for top and bottom. Right and bottom add w or
            // h: x -5, w 10 gives a right edge of 5.
            int value = data[pos + 1 + (side & 1)] + (side < 2 ? 0 : data[pos + 3 + (side & 1)]);
            edge = side < 2 ? Math.min(edge, value) : Math.max(edge, value);
        }
        return edge;
    }

    // each element's registered image, else the outline of its rectangle
    private void paint(Graphics g, int x, int y, int scale) {
        short[] data = getData();
        int pos = getDataOffset();
        for (int e = data[pos++]; e > 0; e--, pos += 5) {
            // The element's kind picks an image registered through addSprite.
            Image image = KeyInput.images[data[pos] & 0xFF];
            int left = x + data[pos + 1] * scale;
            int top = y + data[pos + 2] * scale;
            if (image != null) {
                // Images are drawn at their own size. The scale only moves them.
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            } else {
                // The low 3 bits of the kind pick one of the 8 colours.
                g.setColor(colours[data[pos] & 7]);
                // drawRect covers width + 1 pixels, so the -1 keeps the outline to w * scale.
                g.drawRect(left, top, data[pos + 3] * scale - 1, data[pos + 4] * scale - 1);
            }
        }
    }
}
