package unnamed;

/**
 * Counter mode, so the same call both encrypts and decrypts. State carries across calls, so a
 * stream can be processed in chunks of any size. The counter is the last four IV bytes,
 * big-endian.
 */
public final class CtrStreamCipher
{
	/* fields */

	private final AesCipher cipher;
	private final byte[] counter;
	private final byte[] keystream;

	private int offset;

	/* initializer */

	public CtrStreamCipher(byte[] key, byte[] iv)
	{
		// initialize cipher field
		cipher = new AesCipher();

		// initialize block fields
		counter = new byte[16];
		keystream = new byte[16];

		// set key
		cipher.setKey(key,
			128,
			1
		);

		// initialize counter
		System.arraycopy(iv, 0, counter, 0, 16);

		// encrypt initial keystream block
		cipher.encryptBlock(iv, keystream);
	}

	/* methods */

	public final void process(byte[] buf, int off, int len)
	{
		int idx = off;

		// get current counter value
		int numBlock = counterValue();

		// use keystream bytes left over from the previous call
		if (offset > 0)
		{
			// calculate non-overlapping size
			int b = offset + len;
			if (b > 16)
			{
				b = 16;
			}

			// xor with the rest of the current keystream block
			for (int p = offset; p < b; p++)
			{
				buf[idx++] ^= keystream[p];
			}

			// adjust remaining size
			len -= (b - offset);

			// adjust running offset
			offset = b % 16;
			if (offset == 0)
			{
				// next call needs new block
				updateKeystream(++numBlock);
			}
		}

		// nothing left to process
		if (len == 0)
		{
			return;
		}

		// calculate number of blocks to transform
		int numBlocks = len / 16;

		// process full blocks
		while (--numBlocks >= 0)
		{
			// xor a full block
			for (int i = 0; i < 16; i++)
			{
				buf[idx++] ^= keystream[i];
			}

			// update keystream
			updateKeystream(++numBlock);
		}

		// save partial length for next call
		offset = len % 16;

		// xor the partial tail
		if (offset > 0)
		{
			for (int i = 0, b = offset; i < b; i++)
			{
				buf[idx++] ^= keystream[i];
			}
		}
	}

	/* helpers */

	private void updateKeystream(int count)
	{
		// set counter value
		counter[12] = (byte) (count >> 24);
		counter[13] = (byte) (count >> 16);
		counter[14] = (byte) (count >> 8);
		counter[15] = (byte) (count >> 0);

		// encrypt next block
		cipher.encryptBlock(counter, keystream);
	}

	private int counterValue()
	{
		// get current counter value from last 4 bytes
		return ((counter[12] & 0xff) << 24) |
			((counter[13] & 0xff) << 16) |
			((counter[14] & 0xff) << 8) | ((counter[15] & 0xff) << 0);
	}
}
