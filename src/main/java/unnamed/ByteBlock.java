package unnamed;

/**
 * A byte block.
 */
public final class ByteBlock {

	public byte [] bytes;

	/**
	 * Constructs a block of bytes from the supplied array.
	 */
	public ByteBlock(byte [] array) {
		this(array, 0, array.length);
	}

	public ByteBlock(byte[] array, int offset, int length) {
		this.bytes = new byte[length];
		System.arraycopy(array, offset, bytes, 0, length);
	}
}
