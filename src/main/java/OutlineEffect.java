/**
 * Copies a square ARGB glyph into the middle of a buffer one pixel larger on each side and paints
 * outline pixels next to each opaque source pixel, either all four neighbours or one diagonal. The
 * caller reads the shared static buffer and bufferWidth after each call.
 */
public final class OutlineEffect {
    public static int[] buffer;
    public static int outlineColor = -2150986;
    public static int bufferWidth;

    private static void allocate(int size) {
        bufferWidth = size + 2;
        buffer = new int[bufferWidth * bufferWidth];
    }

    private static void outlinePixel(int pos) {
        if ((buffer[pos] & 0xFF000000) == 0) {
            // Only fully transparent pixels take the outline colour, so glyph pixels already
            // written are kept.
            buffer[pos] = outlineColor;
        }
    }

    public static void applyOutline(int[] src, int size, int direction) {
        if (buffer == null) {
            // Allocated once with the first size seen and reused after that, being cleared on
            // every call.
            allocate(size);
        }
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        int srcIdx = 0;
        // Skips the top border row and the left border column.
        int dstIdx = bufferWidth + 1;
        int pos = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (src[srcIdx + col] != 0) {
                    pos = dstIdx + col;
                    // Glyph pixels are written unconditionally, so one landing on an earlier
                    // outline pixel replaces it.
                    buffer[pos] = src[srcIdx + col];
                    if (direction == 4) {
                        outlinePixel(pos - 1);
                        outlinePixel(pos + 1);
                        outlinePixel(pos - bufferWidth);
                        outlinePixel(pos + bufferWidth);
                    } else if (direction == 0) {
                        outlinePixel(pos + bufferWidth + 1);
                    } else if (direction == 1) {
                        outlinePixel(pos + bufferWidth - 1);
                    } else if (direction == 2) {
                        outlinePixel(pos - bufferWidth - 1);
                    } else if (direction == 3) {
                        outlinePixel(pos - bufferWidth + 1);
                    }
                }
            }
            srcIdx += size;
            dstIdx += bufferWidth;
        }
    }
}
