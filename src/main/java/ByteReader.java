/**
 * Reads big-endian values from a byte array, as DataInputStream does, for BitmapFont.parse.
 */
public final class ByteReader {
    private byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    private int next() {
        // Masked to 0 to 255 so shifts never carry a sign.
        return this.data[this.pos++] & 0xFF;
    }

    public int readInt() {
        // Reading past the end throws ArrayIndexOutOfBoundsException; after close it throws
        // NullPointerException.
        return next() << 24 | next() << 16 | next() << 8 | next();
    }

    public char readChar() {
        return (char) (next() << 8 | next());
    }

    /**
     * Copies as many bytes as are left, up to the length of dest, and returns how many it copied.
     */
    public int read(byte[] dest) {
        int count = Math.min(dest.length, this.data.length - this.pos);
        System.arraycopy(this.data, this.pos, dest, 0, count);
        this.pos += count;
        return count;
    }

    public void close() {
        this.data = null;
    }
}
