/*
 * Sends a single text message: opens a message connection at the given address, builds a text
 * message addressed there with the payload, sends it, and closes the connection in finally even
 * when building or sending throws.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    
    private SmsSender() {
    }
    
    public static final void sendSms(String address, String payload)
        throws IOException
    {
        MessageConnection conn = (MessageConnection)Connector.open(address);
        try {
            TextMessage msg = (TextMessage)conn.newMessage("text");
            msg.setAddress(address);
            msg.setPayloadText(payload);
            conn.send(msg);
        }
        finally {
            conn.close();
        }
    }
}
