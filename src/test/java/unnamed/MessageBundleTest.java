/*
 * Calls MessageBundle's private static parse by reflection on a two-entry text, to check that a
 * line ending in a backslash continues onto the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.Test;

/** The UI texts' resource format. */
public class MessageBundleTest {
    @Test
    public void continuedValueReadsOnAcrossCrLf() throws Exception {
        Method parse = MessageBundle.class.getDeclaredMethod("parse", InputStream.class);
        parse.setAccessible(true);
        // The continuation's leading spaces are dropped and the space before the backslash is
        // kept, giving "one two"; CRLF counts as a single line break.
        Hashtable<?, ?> table = (Hashtable<?, ?>) parse.invoke(null, new ByteArrayInputStream("A=one \\\r\n    two\r\nB=three\r\n".getBytes("ISO-8859-1")));
        assertEquals("one two", table.get("A"));
        assertEquals("three", table.get("B"));
        assertEquals(2, table.size());
    }
}
