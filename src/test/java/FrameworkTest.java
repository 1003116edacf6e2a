/*
 * Checks KeyInput's texts, keys, soft keys and records, FormList's wrapping and text entry, and
 * Sprite's frame timing by calling them directly once the emulator has started. KeyInput is used
 * through static calls, so its commands are shared state, and the soft-key test clears them before
 * and after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the screens rest on: texts and line breaks, keys, soft keys, records, and the
// timing and frame data of sprites.
public class FrameworkTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    @Test
    public void textsAreFilledInAndBrokenIntoLines() throws Exception {
        // Placeholders are filled by index, not by their place in the template: {1} takes "Jill"
        // and {0} takes "Jack".
        assertEquals("Jill, then Jack", KeyInput.format("{1}, then {0}", new String[]{"Jack", "Jill"}));
        assertEquals("3 points for Jill!", KeyInput.format(KeyInput.getText(177), new String[]{"Jill"}));
        BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0, -1);
        // In the Java literal "one\\ntwo" the text holds a backslash followed by n, so both
        // wrappers treat that two-character sequence as the line break.
        assertArrayEquals(new String[]{"one", "two"}, FormList.wrapTextWithBitmapFont("one\\ntwo", font, 170));
        assertArrayEquals("with the phone's font", new String[]{"one", "two"},
                FormList.wrapTextWithFont("one\\ntwo", Font.getDefaultFont(), 170));
        String[] lines = FormList.wrapTextWithBitmapFont(KeyInput.getText(52), font, 170);
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 170);
        assertNull("no text for an unknown id", KeyInput.getText(9999));
    }

    @Test
    public void keysStandForTheirDigits() {
        // Codes -1 to -5 map onto the codes of '2', '8', '4', '6' and '5', which Phone uses as UP,
        // DOWN, LEFT, RIGHT and FIRE; a digit key stands for itself.
        int[][] phoneKeys = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {-5, 53}, {'7', '7'}};
        for (int i = 0; i < phoneKeys.length; i++)
            assertEquals(phoneKeys[i][1], KeyInput.getGameAction(phoneKeys[i][0]));
        assertEquals(7, KeyInput.getDigit('7'));
        assertEquals(-1, KeyInput.getDigit(-5));
        assertArrayEquals("abc2".toCharArray(), KeyInput.getKeyChars('2', 1));
        assertArrayEquals(new char[]{'2'}, KeyInput.getKeyChars('2', 0));
    }

    @Test
    public void aSoftKeyGivesTheNewestCommandOfItsSide() {
        KeyInput.clearKeys();
        assertEquals(-1, KeyInput.softKeyCommand(-6));
        KeyInput.bind(2, 14, null, 0);
        KeyInput.addCommand(0, 0);
        KeyInput.addCommand(5, 0);
        KeyInput.addCommand(2, 0);
        // Commands 0 and 2 land on the left soft key and 5 on the right, so -6 returns 2, the
        // later of its two, and -7 returns 5.
        assertEquals(2, KeyInput.softKeyCommand(-6));
        assertEquals(5, KeyInput.softKeyCommand(-7));
        assertEquals("not a soft key", -1, KeyInput.softKeyCommand(53));
        KeyInput.clearKeys();
    }

    @Test
    public void aReusedFormFocusesItsFirstItemAndTakesText() {
        FormList form = new FormList();
        form.reset(FormList.MODE_NORMAL, 1, 0);
        form.setTextItem(0, 0, null, "Name", null, 8, 0);
        form.setChoiceItem(0, "Sound", null, new String[]{"on", "off"}, null, 0);
        form.reset(FormList.MODE_NORMAL, 3, 0);
        form.setItem(0, 1, "A line", null, -1);
        form.setTextItem(1, 0, null, "Name", null, 8, 0);
        form.setChoiceItem(2, "Sound", null, new String[]{"on", "off"}, null, 0);
        form.layout(170, 200);
        // Item 0 is a plain line, so the focus passes over it to the text item at index 1.
        assertEquals("the first item that takes the focus", 1, form.focusIndex);
        form.handleKey('5', 0);
        form.handleKey('2', 0);
        form.handleKey(-3, 0);
        form.handleKey('2', 0);
        // The '5' leaves no letter; '2' types a, -3 moves the caret, and the next '2' starts a new
        // a instead of cycling to b.
        assertEquals("a key again after the caret moved types a new letter", "aa", entry(form));
        form.handleKey('3', 0);
        form.handleKey(-8, 0);
        form.handleKey('3', 0);
        // The d lands between the two a's; -8 deletes it, and the following '3' types a fresh d
        // rather than e.
        assertEquals("and after a delete", "ada", entry(form));
    }

    private static String entry(FormList form) {
        return ((StringBuffer[]) Phone.get(form, "entryBuffers"))[1].toString();
    }

    @Test
    public void recordsComeBackAsSaved() {
        assertNull(KeyInput.loadRecord("Never"));
        KeyInput.saveRecord("Test", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, KeyInput.loadRecord("Test"));
        KeyInput.saveRecord("Test", new byte[]{9});
        assertArrayEquals("saving again replaces the record", new byte[]{9}, KeyInput.loadRecord("Test"));
    }

    @Test
    public void animationsRunByTheirFrameTimes() {
        // the spinner: one animation of 4 frames of 100 ms, one element of 10 x 10 around the anchor
        Sprite once = new Sprite(Sprite.loadData(196644), false);
        int first = once.getDataOffset();
        assertEquals(1, once.getData()[first]);
        assertEquals(10, once.getWidth());
        assertEquals(5, once.getOffsetX());
        once.setTime(100);
        assertEquals("the next frame", first + 7, once.getDataOffset());
        // 100 + 299 = 399 ms is still inside the 4 x 100 ms of the animation; one more millisecond
        // reaches 400 and ends it.
        once.setTime(299);
        assertFalse(once.isDone());
        once.setTime(1);
        assertTrue("a one-shot animation ends after its frames", once.isDone());
        // Choosing the same finished animation again leaves it done; setFrame(0) starts it over.
        once.setAnimation(0, 1, false);
        assertTrue("not restarted", once.isDone());
        once.setFrame(0);
        assertFalse(once.isDone());

        Sprite looping = new Sprite(Sprite.loadData(196644), true);
        // 100000 ms is exactly 250 turns of 400 ms, so the looping sprite is back at its first
        // frame and never done.
        looping.setTime(100000);
        assertFalse(looping.isDone());
        assertEquals("back at its first frame", first, looping.getDataOffset());

        Sprite arrows = new Sprite(Sprite.loadFrames(new int[]{131081, 131085}), true);
        assertEquals("one animation from each sprite", 2, arrows.getAnimationCount());
        Sprite blank = new Sprite(Sprite.loadData(-1), false);
        assertEquals("ids without art get a blank placeholder", 16, blank.getWidth());
    }
}
