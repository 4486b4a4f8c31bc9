package unnamed;

/**
 * Computes a SHA-1 digest in 32-bit words. compressBlock gathers four bytes per call into words,
 * and every 16 words (64 bytes) finishState expands them to 80 and folds four 20-step rounds into
 * h0 to h4. writeLength places a 64-bit length in words 14 and 15, and read calls digest, writes
 * the five state words big-endian as 20 bytes, then resets through flush so the instance can be
 * used again.
 */
public final class Sha1 extends DigestBase
/* Computes a SHA1 hash value of the given data */
{

  private int h0;
  private int h1;
  private int h2;
  private int h3;
  private int h4;

  private int[] words = new int[80];
  private int wordCount;

  public Sha1()
  {
    flush();
  }

  /**
   * Copies the whole state into this instance's own 80-word array, so both digests can continue
   * independently.
   */
  public Sha1(Sha1 other)
  {
    super(other);
    h0 = other.h0;
    h1 = other.h1;
    h2 = other.h2;
    h3 = other.h3;
    h4 = other.h4;
    System.arraycopy(other.words, 0, words, 0, other.words.length);
    wordCount = other.wordCount;
  }

  public final int available()
  {
    return 20;
  }

  public final void compressBlock(byte[] buf, int offset)
  {
    // Reads four bytes big-endian into one word; masking with 0xff stops sign extension of
    // negative bytes.
    words[wordCount++] = ((buf[offset]&0xff) << 24) |
                         ((buf[offset + 1]&0xff) << 16) |
                         ((buf[offset + 2]&0xff) << 8) |
                         ((buf[offset + 3]&0xff)); 
    if (wordCount == 16) {
      finishState();
    }
  }


  private void writeInt(int v, byte[] buf, int offset)
  {
    buf[offset] = (byte) (v >>> 24);
    buf[offset + 1] = (byte) (v >>> 16);
    buf[offset + 2] = (byte) (v >>> 8);
    buf[offset + 3] = (byte) v;
  }

  public final void writeLength(long length)
  {
    // Words 14 and 15 hold the length, so a block already holding 15 or 16 words is compressed
    // first.
    if (wordCount > 14) {
      finishState();
    }
    words[14] = (int) (length >>> 32);
    words[15] = (int) (length & 0xffffffffffffffffL);
  }


  /**
   * dst needs 20 bytes from dstOffset; h0 lands in the first four, most significant byte first.
   */
  public final int read(byte[] dst, int dstOffset)
  {
    digest();
    writeInt(h0, dst, dstOffset);
    writeInt(h1, dst, dstOffset + 4);
    writeInt(h2, dst, dstOffset + 8);
    writeInt(h3, dst, dstOffset + 12);
    writeInt(h4, dst, dstOffset + 16);
    flush();
    return 20;
  }

  public final void flush()
  {
    super.flush();
    // These SHA-1 initial values are the base every block adds into.
    h0 = 0x67452301;
    h1 = 0xefcdab89;
    h2 = 0x98badcfe;
    h3 = 0x10325476;
    h4 = 0xc3d2e1f0;
    wordCount = 0;
    for (int i = 0; i != words.length; i++) {
      words[i] = 0;
    }
  }

  private int choose(final int x, final int y, final int z)
  {
    return (x & y) | ((~x) & z);
  }

  private int parity(final int x, final int y, final int z)
  {
    return x ^ y ^ z;
  }

  private int majority(final int x, final int y, final int z)
  {
    return (x & y) | (x & z) | (y & z);
  }

  private int rotateLeft(final int value, final int bits)
  {
    // Only called with shifts of 1, 5 and 30; for example 0x80000001 rotated by 1 gives
    // 0x00000003.
    return (value << bits) | (value >>> (32 - bits));
  }


  public final void finishState()
  {
    int i;
    // Expands the 16 input words to 80, each the XOR of four earlier words rotated left by 1.
    for (i = 16; i <= 79; i++) {
      words[i] = rotateLeft(words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16], 1);
    }

    int a = h0, b = h1, c = h2, d = h3, e = h4;

    for (i = 0; i <= 19; i++) {
      int t = rotateLeft(a, 5)+choose(b, c, d) + e + words[i] + 0x5a827999;
      e = d;
      d = c;
      c = rotateLeft(b, 30);
      b = a;
      a = t;
    }

    for (i = 20; i <= 39; i++) {
      int t = rotateLeft(a, 5) + parity(b, c, d) + e + words[i] + 0x6ed9eba1;
      e = d;
      d = c;
      c = rotateLeft(b, 30);
      b = a;
      a = t;
    }

    for (i = 40; i <= 59; i++) {
      int t = rotateLeft(a, 5)+ majority(b, c, d) + e + words[i] + 0x8f1bbcdc;
      e = d;
      d = c;
      c = rotateLeft(b, 30);
      b = a;
      a = t;
    }
    for (i = 60; i <= 79; i++) {
      int t = rotateLeft(a, 5) + parity(b, c, d) + e + words[i] + 0xca62c1d6;
      e = d;
      d = c;
      c = rotateLeft(b, 30);
      b = a;
      a = t;
    }

    // Adding the round results into the state chains this block onto all earlier blocks.
    h0 += a;
    h1 += b;
    h2 += c;
    h3 += d;
    h4 += e;

    // Clears the words so the next block starts from zero, which writeLength's padding relies on.
    wordCount = 0;
    for (i = 0; i != words.length; i++) {
      words[i] = 0;
    }

  }

}
