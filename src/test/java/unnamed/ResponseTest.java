/*
 * Feeds text to ContentRequest.parseResponse and walks the chain of nodes it returns, checking
 * status names, headers, payloads and errors. It then checks how ClientController adds rights from
 * null, a string or a list, and that encodeRights and decodeRights round-trip. A no-op listener
 * and a CallbackTask whose compute returns null supply what the parser needs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Reading the server's replies, and the rights they carry. */
public class ResponseTest {
    /**
     * Ignores every callback, since these tests look only at return values and exceptions.
     */
    private static final TaskListener IGNORE = new TaskListener() {
        public void onProgress(CallbackTask task, int n, int total) {
        }

        public void onTaskComplete(CallbackTask task, Object message) {
        }

        public void onTaskFailed(CallbackTask task, Throwable t) {
        }
    };

    private static ResponseNode parse(CallbackTask task, String text) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes("ISO-8859-1"));
        // readLine takes the first line off the stream, and parseResponse reads the rest from the
        // same stream.
        return ContentRequest.parseResponse(task, ContentRequest.readLine(in), in);
    }

    private static CallbackTask task() {
        return new CallbackTask(new MidletContext(null), IGNORE) {
            public Object compute() {
                return null;
            }
        };
    }

    @Test
    public void repliesChainWithPayloadsAndRepeatedNames() throws Exception {
        // The node returned is the first block, and each previous leads to the next block in the
        // text, ending in null.
        ResponseNode node = parse(task(), "NoProgram\r\nclip\nSize=3\nabc\nomarights\nright=1 u\n\nright=2 v\nregstr\nregstr=a=b");
        // Status names are lowercased, so NoProgram becomes noprogram.
        assertEquals("noprogram", node.status);
        node = node.previous;
        assertEquals("clip", node.status);
        // Size=3 makes the next three bytes the clip's body, so the header name matches in either
        // case.
        assertArrayEquals("abc".getBytes(), (byte[]) node.body);
        node = node.previous;
        assertEquals("omarights", node.status);
        // Two right lines collect into one Vector in order, even with a blank line between them.
        Vector rights = (Vector) node.headers.get("right");
        assertEquals(2, rights.size());
        assertEquals("2 v", rights.elementAt(1));
        node = node.previous;
        // A header splits at its first equals sign, so the value keeps a=b.
        assertEquals("a=b", node.headers.get("regstr"));
        assertNull(node.previous);

        // a repeated size reads the payload its own line names
        node = parse(task(), "clip\nsize=1\na\nsize=2\nbc");
        assertArrayEquals("bc".getBytes(), (byte[]) node.body);
    }

    @Test
    public void shortPayloadAndCancelFail() throws Exception {
        try {
            // A size of 10 with only three bytes left ends in EOFException.
            parse(task(), "clip\nsize=10\nabc");
            fail();
        } catch (java.io.EOFException expected) {
        }
        CallbackTask cancelled = task();
        // A task cancelled beforehand makes the parser throw IOException with the message task
        // cancelled.
        cancelled.cancel();
        try {
            parse(cancelled, "noprogram\n");
            fail();
        } catch (IOException expected) {
            assertEquals("task cancelled", expected.getMessage());
        }
    }

    @Test
    public void rightsMergeAndSurviveEncoding() throws Exception {
        Hashtable rights = new Hashtable();
        ClientController.addRights(rights, null);
        ClientController.addRights(rights, "7");
        Vector list = new Vector();
        list.addElement("42 http://x/42 play");
        list.addElement("7 http://x/7");
        // Each list string splits at its first space into an id and a value, so 42 maps to the
        // rest, play included.
        ClientController.addRights(rights, list);
        assertEquals("http://x/42 play", rights.get("42"));
        assertEquals("http://x/7", rights.get("7"));

        Hashtable read = new Hashtable();
        // Encoding and then decoding into an empty table gives an equal table.
        ClientController.decodeRights(read, ClientController.encodeRights(rights));
        assertEquals(rights, read);
        byte[] bad = ClientController.encodeRights(rights);
        // Setting byte 3 of the encoding to 1 makes decodeRights throw IOException.
        bad[3] = 1;
        try {
            ClientController.decodeRights(read, bad);
            fail();
        } catch (IOException expected) {
        }
    }
}
