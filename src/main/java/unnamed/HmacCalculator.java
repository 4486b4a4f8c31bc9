/*
 * Computes an HMAC over a ByteStream digest with a 64-byte pad. initKey builds the inner and outer
 * pads and starts the inner hash, updates feed the message, and doFinal runs the outer hash and
 * primes the inner pad again, so one key serves repeated messages. initKey must come before any
 * update.
 */
package unnamed;

public final class HmacCalculator {
    private ByteStream digest;
    public int digestLength;
    private byte[] innerPad;
    private byte[] outerPad;

    public HmacCalculator(ByteStream digest) {
        this.innerPad = new byte[64];
        this.outerPad = new byte[64];
        this.digest = digest;
        this.digestLength = digest.available();
    }

    public final void initKey(ByteBlock key) {
        int i;
        this.digest.flush();
        byte[] keyBytes = key.bytes;
        // Keys over 64 bytes are hashed and zero-filled after the digest length; shorter keys are
        // zero-filled to 64; a 64-byte key is used as is.
        if (keyBytes.length > 64) {
            this.digest.write(keyBytes, 0, keyBytes.length);
            this.digest.read(this.innerPad, 0);
            i = this.digestLength;
            while (i < this.innerPad.length) {
                this.innerPad[i] = 0;
                ++i;
            }
        } else {
            System.arraycopy(keyBytes, 0, this.innerPad, 0, keyBytes.length);
            i = keyBytes.length;
            while (i < this.innerPad.length) {
                this.innerPad[i] = 0;
                ++i;
            }
        }
        // The outer pad is copied from the padded key before the inner pad is changed, so both
        // XORs start from the same bytes.
        this.outerPad = new byte[this.innerPad.length];
        System.arraycopy(this.innerPad, 0, this.outerPad, 0, this.innerPad.length);
        i = 0;
        while (i < this.innerPad.length) {
            int n = i++;
            this.innerPad[n] = (byte)(this.innerPad[n] ^ 0x36);
        }
        i = 0;
        while (i < this.outerPad.length) {
            int n = i++;
            this.outerPad[n] = (byte)(this.outerPad[n] ^ 0x5C);
        }
        // Leaves the digest holding the inner pad, ready for message bytes.
        this.digest.write(this.innerPad, 0, this.innerPad.length);
    }

    public final void update(byte input) {
        this.digest.write(input);
    }

    public final void updateRange(byte[] data, int offset, int length) {
        this.digest.write(data, offset, length);
    }

    /**
     * Reads the inner result, hashes outer pad plus inner result, writes that into result at
     * offset, and returns the count reported by read.
     */
    public final int doFinal(byte[] result, int offset) {
        byte[] inner = new byte[this.digestLength];
        this.digest.read(inner, 0);
        this.digest.write(this.outerPad, 0, this.outerPad.length);
        this.digest.write(inner, 0, inner.length);
        int bytesWritten = this.digest.read(result, offset);
        this.finish();
        return bytesWritten;
    }

    /**
     * Clears the digest and writes the inner pad again, ready for the next message under the same
     * key.
     */
    public final void finish() {
        this.digest.flush();
        this.digest.write(this.innerPad, 0, this.innerPad.length);
    }
}
