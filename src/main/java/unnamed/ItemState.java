package unnamed;

final public class ItemState {

    public int trackId;

    public int position;

    public int rank = -1;

    public int plays;

    public int duration;

    public int flags;

    public int version = 0;

    public KeyPattern extra;

    public int sequence;

    /**
     * Copies every field. extra is taken from its own copy() rather than the same reference, and
     * stays null if unset.
     */
    public ItemState copy() {
        ItemState s = new ItemState();
        s.trackId = trackId;
        s.position = position;
        s.rank = rank;
        s.plays = plays;
        s.duration = duration;
        s.flags = flags;
        s.version = version;
        s.sequence = sequence;
        if (extra != null) {
            s.extra = extra.copy();
        }
        return s;
    }

}
