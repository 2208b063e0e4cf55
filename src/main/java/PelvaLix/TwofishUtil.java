package PelvaLix;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Twofish key schedule and block function. The subkey array holds the key (see CipherKeyUtil), the
 * block work is BouncyCastle's TwofishEngine; the S-box array is not used.
 */
class TwofishUtil
{
	static void expandKey(byte[] key, int[] subKeys, int[] sBox)
	{
		CipherKeyUtil.hold(key, 0, key.length, subKeys);
	}

	/**
	 * Encrypts the 16-byte block in place.
	 */
	static void processBlock(byte[] block, int[] subKeys, int[] sBox)
	{
		TwofishEngine engine = new TwofishEngine();
		engine.init(true, new KeyParameter(CipherKeyUtil.held(subKeys)));
		engine.processBlock(block, 0, block, 0);
	}
}
