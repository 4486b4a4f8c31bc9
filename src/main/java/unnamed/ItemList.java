package unnamed;

import java.util.Stack;

/**
 * A stack of Result entries in insertion order. addItem returns the item pushed.
 */
public final class ItemList extends Stack
{
	/* methods */

	public final Result itemAt(int idx)
	{
		return (Result) elementAt(idx);
	}

	public final Result addItem(Result r)
	{
		return (Result) push(r);
	}
}
