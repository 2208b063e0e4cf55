package PelvaLix;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * IDEA key schedule and block function. The subkey array holds the 16 key bytes as 8 shorts, the
 * block work is BouncyCastle's IDEAEngine.
 */
class IdeaUtil
{
	static void expandKey(byte[] key, short[] subKeys)
	{
		for (int i = 0; i < 8; i++)
			subKeys[i] = (short) ((key[2 * i] & 0xff) << 8 | key[2 * i + 1] & 0xff);
	}

	/**
	 * Encrypts the 8-byte block in place.
	 */
	static void processBlock(byte[] block, short[] subKeys)
	{
		byte[] key = new byte[16];
		for (int i = 0; i < 8; i++)
		{
			key[2 * i] = (byte) (subKeys[i] >> 8);
			key[2 * i + 1] = (byte) subKeys[i];
		}
		IDEAEngine engine = new IDEAEngine();
		engine.init(true, new KeyParameter(key));
		engine.processBlock(block, 0, block, 0);
	}
}
