/*
 * These tests check the game's low-level rules through one shared Phone harness. The harness
 * starts once per class; the tests call GameCanvas members by name and read its fields. They cover
 * key masks and taps, '~' splitting, word-wrapped layout, the LZMA-packed string file, the
 * fixed-point square root, and loading and drawing the bitmap font. The tests share the phone's
 * state, so the key test releases every key it holds and runs a frame before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: keys, text splitting and layout, the LZMA data and the bitmap font. */
public class RulesTest {
    /**
     * Built once in start and reused by every test, so the canvas state carries over from one test
     * to the next.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        // The first frames after the canvas is shown drop the keys.
        phone.frames(3);
    }

    /**
     * Unboxes the canvas's answer for whether the given mask bit is currently held.
     */
    boolean down(int mask) throws Exception {
        return (Boolean) phone.call("GameCanvas", "isKeyDown", mask);
    }

    @Test
    public void keyCodesMapToMasksAndQuickRepeatsAreTaps() throws Exception {
        // Each pair is a key code sent to the phone and the mask bit the canvas should report for
        // it.
        int[][] codes = { { Phone.UP, 0x4000 }, { Phone.DOWN, 0x8000 }, { Phone.LEFT, 0x1000 }, { Phone.RIGHT, 0x2000 },
                { Phone.SELECT, 0x10000 }, { Phone.SOFT_LEFT, 0x20000 }, { Phone.SOFT_RIGHT, 0x40000 }, { '0', 512 },
                { '5', 16 }, { '9', 256 } };
        for (int[] code : codes) {
            phone.down(code[0]);
            // The press shows at once, before any frame has run.
            assertTrue(String.valueOf(code[0]), down(code[1]));
            // Released before a frame saw it: the press is still seen once, then cleared.
            phone.up(code[0]);
            phone.frame();
            assertTrue((Boolean) phone.call("GameCanvas", "isKeyJustPressed", code[1]));
            phone.frame();
            // By the second frame the bit is gone, so a key released between frames does not
            // stick.
            assertFalse(down(code[1]));
        }
        phone.down(-7);
        // Code -7 is not in the table; asking with mask -1, which has every bit set, expects
        // nothing to be held.
        assertFalse(down(-1));
        // A press followed by a second down before the next frame is a quick repeat, which reports
        // a tap on RIGHT's bit.
        phone.press(Phone.RIGHT);
        phone.down(Phone.RIGHT);
        phone.frame();
        assertTrue((Boolean) phone.call("GameCanvas", "wasKeyTapped", 0x2000));
        phone.up(Phone.RIGHT);
        phone.frames(10);
        phone.down(Phone.RIGHT);
        phone.frame();
        // After ten idle frames a single down is not a tap, so the gap between presses decides it.
        assertFalse((Boolean) phone.call("GameCanvas", "wasKeyTapped", 0x2000));
        phone.up(Phone.RIGHT);
        // Leaves no key held for the tests that follow.
        phone.frame();
    }

    @Test
    public void splitStringKeepsEmptyInnerPiecesButNoTrailingOne() throws Exception {
        // 0x7e is the '~' separator; "a~~b" keeps the empty middle piece, "a~b~" drops the
        // trailing one, and "" yields no pieces.
        assertArrayEquals(new String[] { "a", "", "b" }, (String[]) phone.call("GameCanvas", "splitString", "a~~b", 0x7e));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) phone.call("GameCanvas", "splitString", "a~b~", 0x7e));
        assertArrayEquals(new String[0], (String[]) phone.call("GameCanvas", "splitString", "", 0x7e));
    }

    @Test
    public void layoutWrapsWordsWithinTheWidthAndMarksEmptyLines() throws Exception {
        String text = (String) phone.call("GameCanvas", "getString", 95);
        phone.call("GameCanvas", "layoutText", 95, 60, 0);
        int[] breaks = (int[]) phone.get("GameCanvas", "lineBreaks");
        int count = phone.i("GameCanvas", "lineCount");
        assertTrue(count > 5);
        StringBuilder joined = new StringBuilder();
        // Slot 0 holds no line; lines are start/end pairs read from slot 1 up to lineCount, so a
        // count of 11 gives pairs (1,2) through (9,10).
        for (int i = 1; i < count; i += 2) {
            // Each line must measure no wider than the 60 passed to layoutText.
            assertTrue((Integer) phone.call("GameCanvas", "textWidth", text, breaks[i], breaks[i + 1], 0) <= 60);
            joined.append(i > 1 ? " " : "").append(text, breaks[i], breaks[i + 1]);
        }
        // Joining the lines with single spaces must rebuild the text exactly, so breaks fall only
        // on single spaces, which neither line keeps.
        assertEquals(text, joined.toString());
        phone.call("GameCanvas", "layoutText", 1047, 176, 0);
        // These read the array fetched for the earlier layout, so they rely on layoutText
        // refilling that same array. Here the third pair, (5,6), holds -2 in both slots to mark an
        // empty line.
        assertEquals(-2, breaks[5]);
        assertEquals(-2, breaks[6]);
    }

    @Test
    public void lzmaDecoderUnpacksTheTextFile() throws Exception {
        byte[] packed = Files.readAllBytes(Paths.get("target/classes/string"));
        LzmaDecoder.decompress(packed);
        // decompress returns nothing used here; the unpacked bytes are read from the static
        // outputBuffer.
        byte[] text = LzmaDecoder.outputBuffer;
        assertEquals(0, text[0]);
        // After a zero byte, bytes 1 and 2 give the big-endian length of the UTF-8 table starting
        // at byte 3; for example, 0x01 and 0x2c give 300 bytes.
        String table = new String(text, 3, ((text[1] & 0xff) << 8) + (text[2] & 0xff), StandardCharsets.UTF_8);
        assertEquals("Main menu", table.split("~")[18]);
    }

    @Test
    public void fixedSquareRootIsInEightPointEight() throws Exception {
        // In 8.8 fixed point, 1024 is 4.0, whose root 2.0 is 512; 512 is 2.0, and 1.41421 × 256
        // truncates to 362.
        assertEquals(512, phone.call("GameCanvas", "fixedSqrt", 1024));
        assertEquals(362, phone.call("GameCanvas", "fixedSqrt", 512));
    }

    @Test
    public void bitmapFontLoadsFromAStreamThatGivesOneByteAtATime() throws Exception {
        Object font = phone.type("BitmapFont").newInstance();
        byte[] file = Files.readAllBytes(Paths.get("target/classes/FL12"));
        // Each read hands over at most one byte, so this passes only if load keeps reading until
        // it has everything it needs.
        Phone.invoke(font.getClass(), font, "load", new ByteArrayInputStream(file) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        Object loaded = phone.get("GameCanvas", "bitmapFont");
        assertTrue((Boolean) Phone.of(font, "loaded"));
        // The result must match the font the game loaded itself, glyph for glyph.
        assertArrayEquals((char[]) Phone.of(loaded, "chars"), (char[]) Phone.of(font, "chars"));
        assertArrayEquals((short[]) Phone.of(loaded, "glyphData16"), (short[]) Phone.of(font, "glyphData16"));
    }

    @Test
    public void bitmapFontDrawsGlyphRowsAndSkipsUnknownCharacters() throws Exception {
        Object font = phone.get("GameCanvas", "bitmapFont");
        char first = ((char[]) Phone.of(font, "chars"))[0];
        char second = ((char[]) Phone.of(font, "chars"))[1];
        // A new mutable image starts white, which is why unpainted pixels are expected as
        // 0xffffff.
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        Phone.invoke(font.getClass(), font, "drawChar", g, first, 2, 2);
        Phone.invoke(font.getClass(), font, "drawChar", g, second, 20, 2);
        // 'Z' is drawn over the second glyph; the test expects it to be skipped, leaving those
        // pixels unchanged.
        Phone.invoke(font.getClass(), font, "drawChar", g, 'Z', 20, 2);
        int[] row = new int[40];
        image.getRGB(row, 0, 40, 0, 2, 40, 1);
        int[] inside = new int[40];
        image.getRGB(inside, 0, 40, 0, 5, 40, 1);
        for (int x = 0; x < 40; x++) {
            // Each glyph is a 10-pixel outline box: its top row fills x 2–11 and 20–29, while row
            // 5 hits only the edges at 2, 11, 20 and 29.
            boolean box = x >= 2 && x < 12 || x >= 20 && x < 30;
            // Masking with 0xffffff drops the alpha byte before comparing colours.
            assertEquals("top row at " + x, box ? 0xff0000 : 0xffffff, row[x] & 0xffffff);
            boolean side = x == 2 || x == 11 || x == 20 || x == 29;
            assertEquals("sides at " + x, side ? 0xff0000 : 0xffffff, inside[x] & 0xffffff);
        }
    }
}
