public final class ShadowEffect {
    /**
     * Puts a darker copy of the pixels of the given color one pixel down and right, into empty
     * (zero-alpha) cells only; each step of intensity halves the shadow's brightness once more.
     */
    public static void applyShadow(int[] pixels, int width, int height, int color, int intensity) {
        int channel = 0xFF >> intensity;
        // The mask keeps each channel's low bits from shifting into the next channel: white at
        // intensity 1 gives 0xFF7F7F7F.
        int shadow = 0xFF000000 | (color & 0xFFFFFF) >> intensity & (channel << 16 | channel << 8 | channel);
        // Walks from the last cell back, so a shadow pixel is never taken as a source.
        for (int y = height - 1; y > 0; y--) {
            for (int x = width - 1; x > 0; x--) {
                int pos = y * width + x;
                if (pixels[pos - width - 1] == color && (pixels[pos] & 0xFF000000) == 0) {
                    pixels[pos] = shadow;
                }
            }
        }
    }
}
