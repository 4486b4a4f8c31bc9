/*
 * A Stack of MatchRange items whose push returns the element already typed.
 */
package unnamed;

import java.util.Stack;

public final class ElementStack extends Stack {
    public final MatchRange pushElement(MatchRange element) {
        super.push(element);
        return element;
    }
}
