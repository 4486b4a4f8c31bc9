/*
 * Wraps a MIDlet and gives the rest of the program one object for app and system properties,
 * platform requests, the display, HTTP, SMS, record storage and random bytes. Most I/O and
 * platform calls print a line to System.out, then delegate to HttpClient, SmsSender, RecordStorage
 * or the context's own CryptoRandom.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletContext {
    private final MIDlet midlet;
    /**
     * One generator per context, shared by every fillRandom call.
     */
    private final CryptoRandom random = new CryptoRandom();

    public MidletContext(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Falls back to defaultValue only when the MIDlet reports no such property.
     */
    public final String getAppPropertyOr(String propertyName,
            String defaultValue) {
        String value = midlet.getAppProperty(propertyName);
        if (value != null)
            return value;
        return defaultValue;
    }

    public final String getAppVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public final String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public final String getLocale() {
        return System.getProperty("microedition.locale");
    }

    /**
     * Returns the platformRequest result, or false after printing the trace when no handler exists
     * for the URI.
     */
    public final boolean openPlatformRequest(String uri) {
        try {
            System.out.println("Handle " + uri);
            return midlet.platformRequest(uri);
        } catch (ConnectionNotFoundException cnfx) {
            cnfx.printStackTrace();
            return false;
        }
    }

    public final void quit() {
        midlet.notifyDestroyed();
    }

    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    /**
     * Queues r to run on the display's event thread instead of running it now.
     */
    public final void runSerially(Runnable r) {
        getDisplay().callSerially(r);
    }

    /**
     * Passes this context to HttpClient with the URI.
     */
    public final InputStream httpGet(String uri) throws IOException {
        System.out.println("GET " + uri);
        return HttpClient.openStream(uri, this);
    }

    public final InputStream httpPost(String uri, byte[] rawData)
            throws IOException {
        System.out.println("POST " + uri);
        return HttpClient.openPostStream(uri, rawData, this);
    }

    public final void sendMessage(String destination, String content)
            throws IOException {
        System.out.println("Send " + destination + " " + content);
        SmsSender.sendSms(destination, content);
    }

    public final byte[] readBytes(String name) throws IOException {
        System.out.println("Read " + name);
        return RecordStorage.readAll(name);
    }

    /**
     * rawData must not be null, since its length is logged before the write.
     */
    public final void writeBytes(String name, byte[] rawData)
            throws IOException {
        System.out.println("Write " + name + " "
                + rawData.length + " bytes");
        RecordStorage.writeAll(name, rawData);
    }

    public final void deleteFile(String name) throws IOException {
        System.out.println("Delete " + name);
        RecordStorage.deleteStore(name);
    }
    
    public final void fillRandom(byte[] rawData) {
        random.generate(rawData);
    }
}
