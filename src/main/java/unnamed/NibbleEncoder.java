/*
 * Encodes each byte as two letters, the high nibble as 'A'..'P' and the low as 'a'..'p', so 0x3F
 * gives "Dp".
 */
package unnamed;

public final class NibbleEncoder
{
	/* initializer */

	private NibbleEncoder()
	{
	}

	/* methods */

	public static final String encode(byte[] a)
	{
		// construct buffer
		int n = a.length;
		StringBuffer s = new StringBuffer(n << 1);

		for (int i = 0; i < n; i++)
		{
			s.append((char) (0x41 + ((a[i] >> 4) & 0xf)));
			s.append((char) (0x61 + ((a[i] >> 0) & 0xf)));
		}

		return s.toString();
	}
}
