/*
 * Base for block digests: bytes collect in a buffer, each full buffer goes to compressBlock, and a
 * running byte count is kept. digest() appends the 0x80 pad byte, zeros up to the buffer boundary,
 * then the bit length through writeLength, and lets the subclass finish.
 */
package unnamed;

public abstract class DigestBase implements ByteStream {
    private byte[] buffer;
    private int bufferOffset;
    private long byteCount;

    public DigestBase() {
        this.buffer = new byte[4];
        this.bufferOffset = 0;
    }

    /**
     * Copies buffer, offset and count, so the copy and the original can continue hashing
     * separately.
     */
    public DigestBase(DigestBase other) {
        this.buffer = new byte[other.buffer.length];
        System.arraycopy(other.buffer, 0, this.buffer, 0, other.buffer.length);
        this.bufferOffset = other.bufferOffset;
        this.byteCount = other.byteCount;
    }

    public abstract void compressBlock(byte[] block, int offset);

    public abstract void finishState();

    public final void write(byte value) {
        this.buffer[this.bufferOffset++] = value;
        if (this.bufferOffset == this.buffer.length) {
            this.compressBlock(this.buffer, 0);
            this.bufferOffset = 0;
        }
        ++this.byteCount;
    }

    /**
     * Fills any partial buffer first, then compresses whole blocks straight from data, then
     * buffers the rest. Because the middle loop needs more than one block, with a 4-byte buffer
     * and length 8 one block goes direct and the last 4 bytes go through write(byte), which
     * compresses them.
     */
    public final void write(byte[] data, int offset, int length) {
        while (this.bufferOffset != 0 && length > 0) {
            this.write(data[offset]);
            ++offset;
            --length;
        }
        while (length > this.buffer.length) {
            this.compressBlock(data, offset);
            offset += this.buffer.length;
            length -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }
        while (length > 0) {
            this.write(data[offset]);
            ++offset;
            --length;
        }
    }

    public abstract void writeLength(long bitLength);

    public final void digest() {
        // Taken before padding so the pad bytes are not counted: 3 bytes written gives 24.
        long bitCount = this.byteCount << 3;
        this.write((byte)-128);
        while (this.bufferOffset != 0) {
            this.write((byte)0);
        }
        this.writeLength(bitCount);
        this.finishState();
    }

    /**
     * Zeroes count, offset and buffer so the next write starts a new message.
     */
    public void flush() {
        this.byteCount = 0L;
        this.bufferOffset = 0;
        int i = 0;
        while (i < this.buffer.length) {
            this.buffer[i] = 0;
            ++i;
        }
    }
}
