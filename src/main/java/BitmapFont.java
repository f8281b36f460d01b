/*
 * Loads a bitmap font from a stream and draws single characters with a Graphics context. load
 * buffers the whole stream and hands it to parse, which reads the row count, the character table
 * and the packed row bits into either a 16-bit or a 32-bit array. drawChar finds a character's
 * first row. It then draws the glyph either as horizontal runs with fillRect or, when outlined was
 * set before loading, as an ARGB square passed through ShadowEffect and OutlineEffect and drawn
 * with drawRGB.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Rows per glyph; also the side of the square ARGB buffer used for outlined drawing.
     */
    public int glyphRows;
    public int glyphWidth;
    public char[] chars;
    public short[] glyphData16;
    public int[] glyphData32;
    public boolean is16Bit;
    public boolean loaded;
    /**
     * Must be set before load, since parse allocates pixelBuffer only when this is true.
     */
    public boolean outlined = false;
    public int[] pixelBuffer;

    private void parse(byte[] raw) {
        ByteReader reader = new ByteReader(raw);
        this.glyphRows = reader.readInt();
        int glyphCount = reader.readInt();
        this.chars = new char[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            this.chars[i] = reader.readChar();
        }
        // Up to 16 rows selects one short per row, otherwise one int per row; e.g. 12 rows and 100
        // glyphs need 100*12*2 = 2400 pixel bytes.
        this.is16Bit = this.glyphRows <= 16;
        this.glyphWidth = this.is16Bit ? 16 : 32;
        byte[] pixels = new byte[glyphCount * this.glyphRows * (this.is16Bit ? 2 : 4)];
        // A short read leaves loaded false, and drawStyledChar then draws nothing.
        this.loaded = reader.read(pixels) == pixels.length;
        reader.close();
        if (this.is16Bit) {
            this.glyphData16 = ArrayConverter.toShortArray(pixels);
        } else {
            this.glyphData32 = ArrayConverter.toIntArray(pixels);
        }
        if (this.outlined) {
            this.pixelBuffer = new int[this.glyphRows * this.glyphRows];
        }
    }

    private int indexOf(char ch) {
        int idx = -1;
        for (int i = 0; i < chars.length; i++) {
            if (this.chars[i] == ch) {
                idx = i;
                break;
            }
        }
        // Turns the match index into the first row of that glyph in the row arrays, e.g. index 3
        // with 12 rows gives 36; an absent character stays -1.
        return idx > 0 ? idx * glyphRows : idx;
    }

    private void drawRow(Graphics g, int rowData, int x, int y) {
        int run = 0;
        int runStart = 0;
        for (int i = 0; i < this.glyphWidth; i++) {
            // Bit i is column i, so the lowest bit is the leftmost pixel; a clear bit ends the
            // current run and fills it as one rectangle, e.g. 0b0110 gives one 2-pixel rect at
            // x+1.
            if ((rowData & 1 << i) == 0) {
                if (run > 0) {
                    g.fillRect(x + runStart, y, run, 1);
                }
                run = 0;
            } else {
                if (run++ == 0) {
                    runStart = i;
                }
                // A run still open at the last column is flushed here because no clear bit follows
                // it.
                if (i >= this.glyphWidth - 1) {
                    g.fillRect(x + runStart, y, run, 1);
                }
            }
        }
    }

    private void drawGlyph(Graphics g, int offset, int x, int y) {
        for (int i = offset; i < offset + this.glyphRows; i++) {
            int rowData = this.is16Bit ? this.glyphData16[i] : this.glyphData32[i];
            drawRow(g, rowData, x, y++);
        }
    }

    private void drawOutlinedGlyph(Graphics g, int offset, int x, int y, int shadowIntensity, int outlineDir) {
        // Forcing the alpha byte opaque keeps set pixels visible when drawRGB processes alpha,
        // while clear pixels stay 0 and so transparent.
        int color = g.getColor() | 0xFF000000;
        int rowIdx = 0;
        for (int i = offset; i < offset + this.glyphRows; i++) {
            int rowData = is16Bit ? this.glyphData16[i] : this.glyphData32[i];
            for (int col = 0; col < glyphRows; col++) {
                this.pixelBuffer[rowIdx + col] = (rowData & 1 << col) != 0 ? color : 0;
            }
            rowIdx += glyphRows;
        }
        int[] buffer = this.pixelBuffer;
        int drawSize = this.glyphRows;
        if (shadowIntensity > 0) {
            ShadowEffect.applyShadow(this.pixelBuffer, this.glyphRows, this.glyphRows, color, shadowIntensity);
        }
        if (outlineDir > -1) {
            OutlineEffect.applyOutline(this.pixelBuffer, this.glyphRows, outlineDir);
            // The outline result is two pixels wider than the glyph, so the draw size and source
            // switch to OutlineEffect's shared buffer.
            drawSize = OutlineEffect.bufferWidth;
            buffer = OutlineEffect.buffer;
        }
        g.drawRGB(buffer, 0, drawSize, x, y, drawSize, drawSize, true);
    }

    private void drawStyledChar(Graphics g, char ch, int x, int y, int shadowIntensity, int outlineDir) {
        if (!this.loaded) {
            return;
        }
        int offset = indexOf(ch);
        if (offset < 0) {
            return;
        }
        // Any exception while drawing is caught, so a failing glyph just draws nothing.
        try {
            if (this.outlined) {
                drawOutlinedGlyph(g, offset, x, y, shadowIntensity, outlineDir);
            } else {
                drawGlyph(g, offset, x, y);
            }
        } catch (Exception e) {
        }
    }

    public final void load(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[15500];
        // Reads in 15500-byte chunks until read returns 0 or -1; the stream is not closed here.
        for (int n; (n = inputStream.read(data)) > 0;) {
            out.write(data, 0, n);
        }
        parse(out.toByteArray());
    }

    public final void drawChar(Graphics g, char ch, int x, int y) {
        // Every char goes through the styled path with shadow intensity 2 and outline direction 4,
        // which gives the four-neighbour outline when outlined is set.
        drawStyledChar(g, ch, x, y, 2, 4);
    }
}
