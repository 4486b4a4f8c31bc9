package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's media engine (a device MicroEmulator lacks: its Manager has no player
 * for audio/3gpp). It comes before the emulator's Manager on the test and start class paths and
 * holds only what the MIDlet calls. Its players decode nothing: see ClipPlayer.
 */
public final class Manager {
    private Manager() {
    }

    /** The stand-in plays audio/3gpp clips handed over as streams. */
    public static String[] getSupportedProtocols(String contentType) {
        return "audio/3gpp".equals(contentType) ? new String[] {"http"} : new String[0];
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!"audio/3gpp".equals(type)) {
            throw new MediaException("unsupported type " + type);
        }
        return new ClipPlayer(stream, type);
    }
}
