/*
 * Immutable response record whose previous field links it to an earlier response, forming a chain
 * that can be walked back.
 */
package unnamed;

import java.util.Hashtable;

public final class ResponseNode {
    public final String status;
    public final Hashtable headers;
    public final Object body;
    public final ResponseNode previous;

    public ResponseNode(String status, Hashtable headers, Object body,
            ResponseNode previous) {
        this.status = status;
        this.headers = headers;
        this.body = body;
        this.previous = previous;
    }

    /**
     * Prints only the status and headers, leaving out the body and the chain.
     */
    public final String toString() {
        return new StringBuffer("response ").append(status)
                .append(' ').append(headers).toString();
    }
}
