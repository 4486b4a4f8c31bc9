/*
 * Holds two immutable ints, passing 2 to the PatternNode constructor.
 */
package unnamed;

public final class Pair extends PatternNode {

	// -- constructor --

	public Pair(int value, int key) {
		super(2);
		first = value;
		second = key;
	}

	// -- public fields --

	public final int first;

	public final int second;

}
