import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font with an outline colour draws its text in its own colour over the outline; one
// without an outline (-1) draws in the colour that the caller set, as FormList does for its
// item states. The glyph images and their character maps are art this repository lacks, so
// it draws with the MIDP font it is given.
public final class BitmapFont {
    private final Font font;
    private final int colour;
    private final int outline;

    public BitmapFont(Image glyphs, String characters, Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
    }

    public int getHeight() {
        return font.getHeight() + (outline == -1 ? 0 : 2);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s) + (outline == -1 ? 0 : 2);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getMaxCharWidth() {
        return font.charWidth('W');
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawString(g, String.valueOf(c), x, y, anchor);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.setColor(colour);
        }
        g.drawString(s, x, y, anchor);
    }
}
