/*
 * Builds the typed nodes of a pattern list: plain type nodes, value nodes held in StatusResult,
 * and named nodes that look a key up in the dictionary of a PredictiveInput.
 */
package unnamed;

public class PatternNode {
    public final int type;

    public PatternNode(int type) {
        this.type = type;
    }

    public static final PatternNode ofType(int type) {
        return new PatternNode(type);
    }

    public static final PatternNode ofValue(int value) {
        return new StatusResult(value);
    }

    /**
     * A key absent from the dictionary gives a type-13 node, which PredictiveInput evaluates as
     * false.
     */
    public static final PatternNode ofNamed(int type, String key, PredictiveInput input) {
        MenuCatalog dict = input.dictionary;
        int index = dict.indexOfString(key);
        if (index == -1) {
            return PatternNode.ofType(13);
        }
        return new Pair(type, index);
    }
}
