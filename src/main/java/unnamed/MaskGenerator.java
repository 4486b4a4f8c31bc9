package unnamed;

/**
 * Each 20-byte digest hashes the key, any updates, and a 4-byte big-endian counter starting at 0.
 * A size of 45 copies 20, 20 and then 5 bytes.
 */
public final class MaskGenerator
{
	/* fields */

	// hasher is precomputed with input text
	private final Sha1 hash = new Sha1();
	private final byte[] key;

	/* initializer */

	public MaskGenerator(String keyString)
	{
		key = keyString.getBytes();
		reset();
	}

	/* methods */

	private void reset()
	{
		hash.flush();
		hash.write(key, 0, key.length);
	}

	public final void update(byte[] block)
	{
		updateRange(block, 0, block.length);
	}

	public final void updateRange(byte[] block, int start, int length)
	{
		hash.write(block, start, length);
	}

	public final byte[] generateMask(int size)
	{
		// get return array
		byte[] mask = new byte[size];

		// buffer for one digest
		byte[] hashBits = new byte[20];

		// set starting index
		int i = 0;
		int copyIndex = 0;
		while (size > 0)
		{
			// forward hash to next 32-bit counter block
			Sha1 counter = new Sha1(hash);
			counter.write((byte) (i >> 24));
			counter.write((byte) (i >> 16));
			counter.write((byte) (i >> 8));
			counter.write((byte) (i >> 0));

			// extract hash bits
			counter.read(hashBits, 0);

			System.arraycopy(hashBits, 0, mask, copyIndex,
				(size < 20) ? size : 20);

			++i;
			copyIndex += 20;
			size -= 20;
		}

		// restore state
		reset();

		return mask;
	}
}
