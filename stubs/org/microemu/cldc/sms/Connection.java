package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service (MicroEmulator's "sms:" connection does nothing). It comes
 * before the emulator's class on the test and start class paths. A text message sent here goes to
 * the SMS gateway of the store-server stand-in on this machine, at the URL in the system property
 * "stubs.smsgateway" (set by the start command and the tests), as a POST of the text with the
 * address as parameter "to".
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        String gateway = System.getProperty("stubs.smsgateway");
        if (gateway == null) {
            throw new IOException("no SMS gateway");
        }
        HttpURLConnection post = (HttpURLConnection) new URL(gateway + "?to="
                + URLEncoder.encode(message.getAddress(), "ISO-8859-1")).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(((TextMessage) message).getPayloadText().getBytes("ISO-8859-1"));
        }
        if (post.getResponseCode() != 200) {
            throw new IOException("SMS refused: " + post.getResponseCode());
        }
        post.disconnect();
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
