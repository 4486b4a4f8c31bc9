/*
 * Checks the client's SHA-1, HMAC, mask generator and AES counter mode byte for byte against the
 * JDK's MessageDigest, Mac and Cipher. Input is fed in uneven pieces so that buffering across
 * block edges is exercised, and a seeded Random makes every run use the same data.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The client's own SHA-1, HMAC, mask generator and counter mode agree with the JDK's. */
public class CryptoTest {
    /**
     * Seed 7 fixes the generated data, so a failure repeats with the same bytes.
     */
    private final Random random = new Random(7);

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    @Test
    public void sha1MatchesAcrossBlockAndPaddingBoundaries() throws Exception {
        Sha1 sha1 = new Sha1();
        // Lengths 0 to 130 cover the empty input, the 55/56 and 119/120 padding edges where SHA-1
        // needs an extra block, and more than two 64-byte blocks.
        for (int n = 0; n <= 130; n++) {
            byte[] data = bytes(n);
            // written in two parts, so the word buffer starts unaligned for the second
            sha1.write(data, 0, n / 3);
            sha1.write(data, n / 3, n - n / 3);
            byte[] digest = new byte[20];
            // The same Sha1 serves every length, so reading the digest must leave it ready for the
            // next message.
            sha1.read(digest, 0);
            assertArrayEquals("length " + n, MessageDigest.getInstance("SHA-1").digest(data), digest);
        }
    }

    @Test
    public void hmacMatchesForShortAndLongKeysAndIsReusable() throws Exception {
        // A 16-byte key is below the 64-byte block, 64 fills it, and 80 exceeds it, the case where
        // HMAC hashes the key first.
        for (int keyLength : new int[] {16, 64, 80}) {
            byte[] key = bytes(keyLength);
            HmacCalculator hmac = new HmacCalculator(new Sha1());
            hmac.initKey(new ByteBlock(key));
            Mac jdk = Mac.getInstance("HmacSHA1");
            jdk.init(new SecretKeySpec(key, "HmacSHA1"));
            // Two rounds per key, of 37 and then 87 bytes, check that doFinal leaves the
            // calculator ready to reuse the same key.
            for (int round = 0; round < 2; round++) {
                byte[] data = bytes(37 + round * 50);
                // The first byte goes through update and the rest through updateRange, so both
                // entry points feed one MAC.
                hmac.update(data[0]);
                hmac.updateRange(data, 1, data.length - 1);
                byte[] mac = new byte[20];
                hmac.doFinal(mac, 0);
                assertArrayEquals("key " + keyLength, jdk.doFinal(data), mac);
            }
        }
    }

    @Test
    public void maskIsSha1OfLabelDataAndCounter() throws Exception {
        byte[] data = bytes(48);
        MaskGenerator mg = new MaskGenerator("activation");
        mg.update(data);
        // 45 bytes need three 20-byte digests, 60 bytes, of which the first 45 are kept.
        byte[] mask = mg.generateMask(45);
        byte[] expected = new byte[60];
        for (int i = 0; i < 3; i++) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update("activation".getBytes("ISO-8859-1"));
            sha1.update(data);
            // The counter is appended as four big-endian bytes, counting from 0.
            sha1.update(new byte[] {0, 0, 0, (byte) i});
            System.arraycopy(sha1.digest(), 0, expected, 20 * i, 20);
        }
        assertArrayEquals(Arrays.copyOf(expected, 45), mask);
    }

    @Test
    public void counterModeMatchesInPiecesOfAnySize() throws Exception {
        byte[] key = bytes(16), iv = new byte[16];
        // The IV has bytes set away from its low end, so a cipher that ignored or shifted it would
        // not match.
        iv[0] = 2;
        iv[11] = 5;
        byte[] plain = bytes(3000);
        Cipher jdk = Cipher.getInstance("AES/CTR/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] expected = jdk.doFinal(plain);

        byte[] buf = plain.clone();
        CtrStreamCipher ctr = new CtrStreamCipher(key, iv);
        // Piece sizes run 1, 6, 11, ..., 36, then 41, then 41 % 37 + 5 = 9, so pieces start and
        // end inside 16-byte blocks; Math.min cuts the last one short.
        for (int off = 0, step = 1; off < buf.length; off += step, step = step % 37 + 5) {
            ctr.process(buf, off, Math.min(step, buf.length - off));
        }
        assertArrayEquals(expected, buf);
    }

    @Test
    public void randomFillsAllThirtyTwoBits() {
        assertNotEquals(0L, new CryptoRandom().nextLong());
    }
}
