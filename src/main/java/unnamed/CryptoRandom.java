/*
 * Replaces Random's generator with output from a Sha1 digest state. setSeed and addEntropy mix
 * bytes into the digest instead of resetting it. generate pulls output blocks, chaining each one
 * through a running counter and the previous output, and next and nextInt build their values on
 * generate.
 */
package unnamed;

import java.util.Random;

public final class CryptoRandom extends Random {
    /**
     * Starts at 1 and goes up once for each refilled block and once at the end of each generate
     * call, so no two rehashes take the same input.
     */
    private long counter = 1L;
    private Sha1 digest = new Sha1();
    /**
     * Sized from the digest's available() output length, so a block holds exactly one digest
     * result.
     */
    private byte[] outputBlock = new byte[this.digest.available()];
    private byte[] block = new byte[this.digest.available()];
    private byte[] intBuffer = new byte[4];
    private byte[] longBuffer = new byte[8];

    static {
        new CryptoRandom();
    }

    public CryptoRandom() {
        // The zero seed matters because Random's constructor calls setSeed before this class's
        // fields are set, and setSeed skips zero, so the digest is not touched while still null.
        super(0L);
        this.reseed();
    }

    public final synchronized void addEntropy(byte[] entropy) {
        this.digest.write(entropy, 0, entropy.length);
    }

    /**
     * Little-endian (lowest byte first) into a shared buffer, so each call overwrites the array it
     * returned last time.
     */
    private final byte[] toBytes(long value) {
        int index = 0;
        while (index != 8) {
            this.longBuffer[index] = (byte)value;
            value >>>= 8;
            ++index;
        }
        return this.longBuffer;
    }

    /**
     * Zero is ignored; any other value is added to the digest state and never replaces it.
     */
    public final synchronized void setSeed(long seed) {
        if (seed != 0L) {
            this.addEntropy(this.toBytes(seed));
        }
    }

    public final void reseed() {
        this.setSeed(System.currentTimeMillis());
        this.setSeed(Runtime.getRuntime().freeMemory());
        this.setSeed(new byte[0].hashCode());
    }

    /**
     * Each output block is read, fed back, and read again to give the bytes copied out. When a
     * block is used up, the counter and previous output are hashed in to make the next one, and
     * after the loop they are mixed in again so the next call starts from a new state.
     */
    public final synchronized void generate(byte[] data) {
        int position = 0;
        this.digest.read(this.outputBlock, 0);
        this.digest.write(this.outputBlock, 0, this.outputBlock.length);
        this.digest.read(this.block, 0);
        int index = 0;
        while (index != data.length) {
            if (position == this.outputBlock.length) {
                byte[] seedBytes = this.toBytes(this.counter++);
                this.digest.write(seedBytes, 0, seedBytes.length);
                this.digest.write(this.outputBlock, 0, this.outputBlock.length);
                this.digest.read(this.outputBlock, 0);
                this.digest.write(this.outputBlock, 0, this.outputBlock.length);
                this.digest.read(this.block, 0);
                position = 0;
            }
            data[index] = this.block[position++];
            ++index;
        }
        byte[] seedBytes = this.toBytes(this.counter++);
        this.digest.write(seedBytes, 0, seedBytes.length);
        this.digest.write(this.outputBlock, 0, this.outputBlock.length);
    }

    public final int nextInt() {
        this.generate(this.intBuffer);
        int result = 0;
        int index = 0;
        while (index < 4) {
            // Big-endian: with buffer bytes 01 02 03 04 the result is 0x01020304.
            result = (result << 8) + (this.intBuffer[index] & 0xFF);
            ++index;
        }
        return result;
    }

    public final int next(int bits) {
        // Rounds up to whole bytes, then masks: bits=12 draws 2 bytes and keeps the low 12. The
        // long shift makes bits=32 give mask 0xFFFFFFFF instead of overflowing.
        int bytesNeeded = (bits + 7) / 8;
        byte[] buffer = new byte[bytesNeeded];
        this.generate(buffer);
        int result = 0;
        int index = 0;
        while (index < bytesNeeded) {
            result = (result << 8) + (buffer[index] & 0xFF);
            ++index;
        }
        return (int)(result & (1L << bits) - 1);
    }
}
