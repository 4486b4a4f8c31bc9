package unnamed;

import java.util.Stack;

/**
 * A stack of PatternNode entries in insertion order. addItem returns the item pushed.
 */
public final class ItemList extends Stack
{
	/* methods */

	public final PatternNode itemAt(int idx)
	{
		return (PatternNode) elementAt(idx);
	}

	public final PatternNode addItem(PatternNode r)
	{
		return (PatternNode) push(r);
	}
}
