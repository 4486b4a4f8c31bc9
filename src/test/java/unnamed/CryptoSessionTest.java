/*
 * Builds a session from fixed URLs and fill-byte keys, then checks its stored form, reloading with
 * and without a valid counter, and the errors raised for answers that are too short or fail their
 * MAC. One 62-byte forged buffer serves twice: activation refuses it by MAC, and after one byte
 * changes, the resync reader does too.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** How a session is stored and read back, and the answers it refuses. */
public class CryptoSessionTest {
    /**
     * Returns n bytes all equal to value, so each key is easy to look for in the stored bytes.
     */
    private static byte[] fill(int n, int value) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * Each call builds a new session from the same URLs, keys and flag.
     */
    private static CryptoSession session() {
        return new CryptoSession("http://h/gprs", "http://h/premium", fill(8, 1), fill(16, 2), fill(16, 3), fill(16, 4),
                fill(16, 5), true);
    }

    @Test
    public void storedSessionIsMaskedAndReadsBackWithItsCounter() throws Exception {
        CryptoSession session = session();
        // Encrypting once before saving means the counter written out comes from a session that
        // has been used.
        session.encryptMessage(new byte[] {'x'});
        byte[] stored = session.toBytes();
        assertEquals(76, stored.length);
        // The second key's sixteen bytes of 2 must not appear in the stored form, so that key is
        // not written as-is.
        assertFalse(new String(stored, "ISO-8859-1").contains(new String(fill(16, 2), "ISO-8859-1")));

        // The clone keeps stored unchanged for the comparison that follows, whatever load does
        // with its array.
        CryptoSession loaded = CryptoSession.load("http://h/gprs", "http://h/premium", stored.clone(), session.counterToBytes());
        assertArrayEquals(stored, loaded.toBytes());
        assertArrayEquals(session.counterToBytes(), loaded.counterToBytes());
        // getUrl(true) returns the second URL given to load and getUrl(false) the first.
        assertEquals("http://h/premium", loaded.getUrl(true));
        assertEquals("http://h/gprs", loaded.getUrl(false));
    }

    @Test
    public void missingOrBadCounterMeansResyncAndBadHeaderFails() throws Exception {
        byte[] stored = session().toBytes();
        // A null counter and eight bytes that are not the saved counter both load a session
        // without a counter.
        assertFalse(CryptoSession.load("u", "f", stored.clone(), null).hasCounter());
        assertFalse(CryptoSession.load("u", "f", stored.clone(), new byte[] {1, 2, 3, 4, 0, 0, 0, 1}).hasCounter());
        assertTrue(CryptoSession.load("u", "f", stored.clone(), session().counterToBytes()).hasCounter());
        // Zeroing the first stored byte makes load throw IOException even with no counter given.
        stored[0] = 0;
        try {
            CryptoSession.load("u", "f", stored, null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void refusedAnswers() throws Exception {
        try {
            // A 61-byte activation answer is refused with the invalid-response message, not the
            // MAC one.
            CryptoSession.activate("u", "f", fill(16, 1), fill(16, 2), new byte[61]);
            fail();
        } catch (TaskException expected) {
            assertEquals("Invalid activation response", expected.getMessage());
        }
        // A 62-byte answer with only its first two bytes set gets past the length check and fails
        // on its MAC.
        byte[] forged = new byte[62];
        forged[0] = 1;
        forged[1] = 5;
        try {
            CryptoSession.activate("u", "f", fill(16, 1), fill(16, 2), forged);
            fail();
        } catch (TaskException expected) {
            assertEquals("Bad activation response MAC", expected.getMessage());
        }
        try {
            // Three bytes are too few for a resync answer, and the reader reports
            // ServiceTimeoutException, not TaskException.
            session().readResyncResponse(new ByteArrayInputStream(new byte[] {1, 2, 3}));
            fail();
        } catch (ServiceTimeoutException expected) {
        }
        // With its second byte set to 7, the same buffer reaches the resync MAC check and fails
        // it.
        forged[1] = 7;
        try {
            session().readResyncResponse(new ByteArrayInputStream(forged));
            fail();
        } catch (TaskException expected) {
            assertEquals("Bad resynch MAC", expected.getMessage());
        }
    }
}
