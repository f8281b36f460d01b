/**
 * Turns big-endian bytes into 16-bit or 32-bit words.
 */
public final class ArrayConverter {
    /**
     * 0x12, 0x34 gives 0x1234, and 0xFF, 0xFE gives -2. An odd last byte is ignored.
     */
    public static short[] toShortArray(byte[] bytes) {
        short[] result = new short[bytes.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) (bytes[2 * i] << 8 | bytes[2 * i + 1] & 0xFF);
        }
        return result;
    }

    /**
     * The lower bytes are masked so sign extension does not spread; 1 to 3 leftover bytes are
     * ignored.
     */
    public static int[] toIntArray(byte[] bytes) {
        int[] result = new int[bytes.length / 4];
        for (int i = 0; i < result.length; i++) {
            int p = 4 * i;
            result[i] = bytes[p] << 24 | (bytes[p + 1] & 0xFF) << 16 | (bytes[p + 2] & 0xFF) << 8 | bytes[p + 3] & 0xFF;
        }
        return result;
    }
}
