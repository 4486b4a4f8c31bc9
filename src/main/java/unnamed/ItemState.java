package unnamed;

final public class ItemState {

    public int skip;

    public int position;

    public int rank = -1;

    public int artist;

    public int album;

    public int genre;

    public int entryType = 0;

    public KeyPattern keys;

    public int sequence;

    /**
     * Copies every field. keys is taken from its own copy() rather than the same reference, and
     * stays null if unset.
     */
    public ItemState copy() {
        ItemState s = new ItemState();
        s.skip = skip;
        s.position = position;
        s.rank = rank;
        s.artist = artist;
        s.album = album;
        s.genre = genre;
        s.entryType = entryType;
        s.sequence = sequence;
        if (keys != null) {
            s.keys = keys.copy();
        }
        return s;
    }

}
