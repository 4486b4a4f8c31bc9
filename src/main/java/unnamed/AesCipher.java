package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block encryption of one 16-byte block at a time, handed on to the platform's
 * javax.crypto provider ("AES/ECB/NoPadding"); CtrStreamCipher builds counter mode on it.
 */
public final class AesCipher
{
	private Cipher cipher;

	/**
	 * Only the first keyBits / 8 bytes of key are used; mode 1 is encryption.
	 */
	public final void setKey(byte[] key, int keyBits, int mode)
	{
		try
		{
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, keyBits / 8, "AES"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	public final void encryptBlock(byte[] in, byte[] out)
	{
		try
		{
			cipher.doFinal(in, 0, 16, out, 0);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
	}
}
