package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in player of the phone's media engine (see Manager). It reads the clip but decodes
 * nothing and plays no sound: it starts and stops with the events a listener expects, its media
 * time runs while it is started, and its VolumeControl keeps its level.
 */
final class ClipPlayer implements Player, VolumeControl {
    private final byte[] clip;
    private final String type;
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
    private int state = PREFETCHED;
    private long playedMillis;
    private long startedAt;
    private int level = 50;
    private boolean muted;

    ClipPlayer(InputStream stream, String type) throws IOException {
        this.clip = stream.readAllBytes();
        this.type = type;
    }

    public synchronized void start() throws MediaException {
        check();
        if (state != STARTED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            send(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
        }
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state == STARTED) {
            playedMillis += System.currentTimeMillis() - startedAt;
            state = PREFETCHED;
            send(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
        }
    }

    /** Microseconds played so far. */
    public synchronized long getMediaTime() {
        long millis = playedMillis + (state == STARTED ? System.currentTimeMillis() - startedAt : 0);
        return millis * 1000;
    }

    public synchronized int getState() {
        return state;
    }

    public String getContentType() {
        return type;
    }

    /** Unknown: the stand-in does not decode the clip. */
    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public Control getControl(String name) {
        return name.equals("VolumeControl") || name.equals(VolumeControl.class.getName()) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public synchronized int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    // The rest of the Player interface, which the MIDlet does not call.

    public void realize() throws MediaException {
        check();
    }

    public void prefetch() throws MediaException {
        check();
    }

    public void deallocate() {
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("not seekable");
    }

    public void setLoopCount(int count) {
    }

    private void check() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void send(String event, Object data) {
        for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
            listener.playerUpdate(this, event, data);
        }
    }
}
