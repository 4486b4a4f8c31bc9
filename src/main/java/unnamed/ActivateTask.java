package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ActivateTask extends CallbackTask {
    private final String url;
    private final String identifier;
    private final String name;

    public ActivateTask(MidletContext midletContext, String serviceUrl, String smsDestination, String serialId, TaskListener listener) {
        super(midletContext, listener);
        this.url = serviceUrl;
        this.identifier = smsDestination;
        this.name = serialId;
    }

    public final String toString() {
        return new StringBuffer().append("task activate ").append(this.url).append(" ").append(this.identifier).append(" ").append(!this.identifier.equals(this.name) ? this.name : "").toString();
    }

    public final Object compute() throws IOException {
        byte[] encodedRequest;
        byte[] requestData = new byte[16];
        this.session.appendBuffer(requestData);
        byte[] responseData = new byte[16];
        this.session.appendBuffer(responseData);
        String encoded = NibbleEncoder.encode(encodedRequest = CryptoSession.buildRequestPacket(requestData, responseData));
        if (this.url.startsWith("http")) {
            this.session.httpGet(new StringBuffer().append(this.url).append(encoded).toString()).close();
        } else {
            this.session.sendMessage(this.url, new StringBuffer().append("ACMECO ").append(encoded).toString());
            try {
                int retries = 8;
                while (--retries >= 0 && !this.cancelled) {
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e) {}
        }
        if (this.cancelled) {
            throw new IOException("cancelled");
        }
        byte[] request = CryptoSession.buildEncryptedRequest(requestData, responseData);
        InputStream inputStream = this.session.httpPost(this.identifier, request);
        try {
            byte[] hash = new byte[62];
            DataInputStream dis = new DataInputStream(inputStream);
            dis.readFully(hash);
            return CryptoSession.activate(this.identifier, this.name, requestData, responseData, hash);
        }
        finally {
            inputStream.close();
        }
    }
}
