/*
 * Runs an activation handshake that creates a random 16-byte key and nonce and sends an encoded
 * request packet built from them, by HTTP GET or as a message. It then posts an encrypted request
 * to the session URL and hands the fixed-size reply to CryptoSession.activate, whose result
 * compute returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ActivateTask extends CallbackTask {
    private final String authUri;
    private final String sessionUrl;
    private final String purchaseUrl;

    public ActivateTask(MidletContext midletContext, String authUri, String sessionUrl, String purchaseUrl, TaskListener listener) {
        super(midletContext, listener);
        this.authUri = authUri;
        this.sessionUrl = sessionUrl;
        this.purchaseUrl = purchaseUrl;
    }

    /**
     * The purchase URL is appended only when it differs from the session URL; otherwise the text
     * ends with a trailing space.
     */
    public final String toString() {
        return new StringBuffer().append("task activate ").append(this.authUri).append(" ").append(this.sessionUrl).append(" ").append(!this.sessionUrl.equals(this.purchaseUrl) ? this.purchaseUrl : "").toString();
    }

    public final Object compute() throws IOException {
        byte[] key = new byte[16];
        this.context.fillRandom(key);
        byte[] nonce = new byte[16];
        this.context.fillRandom(nonce);
        String encoded = NibbleEncoder.encode(CryptoSession.buildRequestPacket(key, nonce));
        // An auth URI starting with "http" gets the encoded packet appended as a query, and the
        // reply is closed unread; any other value is treated as a message destination.
        if (this.authUri.startsWith("http")) {
            this.context.httpGet(new StringBuffer().append(this.authUri).append(encoded).toString()).close();
        } else {
            this.context.sendMessage(this.authUri, new StringBuffer().append("ACMECO ").append(encoded).toString());
            try {
                // Waits at most eight one-second steps and stops early once cancelled; an
                // interrupt ends the wait without error.
                int retries = 8;
                while (--retries >= 0 && !this.cancelled) {
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e) {}
        }
        // Checked after either branch, so a cancel during the wait stops the task before the
        // session request is sent.
        if (this.cancelled) {
            throw new IOException("cancelled");
        }
        byte[] request = CryptoSession.buildEncryptedRequest(key, nonce);
        InputStream inputStream = this.context.httpPost(this.sessionUrl, request);
        try {
            // The reply must be exactly 62 bytes; readFully throws EOFException if the stream ends
            // sooner.
            byte[] response = new byte[62];
            DataInputStream dis = new DataInputStream(inputStream);
            dis.readFully(response);
            return CryptoSession.activate(this.sessionUrl, this.purchaseUrl, key, nonce, response);
        }
        finally {
            // Runs whether activate returns or throws.
            inputStream.close();
        }
    }
}
