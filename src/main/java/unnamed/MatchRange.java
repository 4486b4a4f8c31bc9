package unnamed;

/**
 * A matched span of a string: start offset and length.
 */
public final class MatchRange {
    public final int start;
    public final int length;

    public MatchRange(int start, int length) {
        this.start = start;
        this.length = length;
    }
}
