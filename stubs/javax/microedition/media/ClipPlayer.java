package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in player of the phone's media engine (see Manager). It reads the clip but decodes
 * nothing and plays no sound: it starts and stops with the events a listener expects, its media
 * time runs while it is started, and its VolumeControl keeps its level. It takes the clip's length
 * from its size as AMR-NB at 12.2 kbit/s (32-byte frames of 20 ms: 1600 bytes a second); at that
 * length it stops with "endOfMedia", and a later start plays the clip again from the start.
 */
final class ClipPlayer implements Player, VolumeControl {
    private static final Timer ENDS = new Timer("clip ends", true);
    private final String type;
    private final long lengthMillis;
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
    private TimerTask ending;
    private int state = PREFETCHED;
    private long playedMillis;
    private long startedAt;
    private int level = 50;
    private boolean muted;

    ClipPlayer(InputStream stream, String type) throws IOException {
        this.type = type;
        this.lengthMillis = stream.readAllBytes().length * 1000L / 1600;
    }

    public synchronized void start() throws MediaException {
        check();
        if (state != STARTED) {
            if (playedMillis >= lengthMillis) {
                playedMillis = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            ending = new TimerTask() {
                public void run() {
                    end(this);
                }
            };
            ENDS.schedule(ending, lengthMillis - playedMillis);
            send(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
        }
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state == STARTED) {
            playedMillis = getMediaTime() / 1000;
            state = PREFETCHED;
            ending.cancel();
            send(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    /** The clip's end: stops the player, if this is still its running task. */
    private void end(TimerTask task) {
        synchronized (this) {
            if (task != ending || state != STARTED) {
                return;
            }
            playedMillis = lengthMillis;
            state = PREFETCHED;
        }
        send(PlayerListener.END_OF_MEDIA, Long.valueOf(getMediaTime()));
    }

    public synchronized void close() {
        if (state != CLOSED) {
            if (ending != null) {
                ending.cancel();
            }
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
        }
    }

    /** Microseconds played so far, up to the clip's length. */
    public synchronized long getMediaTime() {
        long millis = playedMillis + (state == STARTED ? System.currentTimeMillis() - startedAt : 0);
        return Math.min(millis, lengthMillis) * 1000;
    }

    public synchronized int getState() {
        return state;
    }

    public String getContentType() {
        return type;
    }

    /** The clip's length in microseconds, taken from its size. */
    public long getDuration() {
        return lengthMillis * 1000;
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
