package PelvaLix;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Blowfish key schedule and block functions. The P array holds the key (see CipherKeyUtil), the block
 * work is BouncyCastle's BlowfishEngine; the S-boxes are not used.
 */
class BlowfishUtil
{
	static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3)
	{
		CipherKeyUtil.hold(key, 0, key.length, p);
	}

	static void encryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3)
	{
		run(true, block, p);
	}

	static void decryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3)
	{
		run(false, block, p);
	}

	private static void run(boolean encrypt, byte[] block, int[] p)
	{
		BlowfishEngine engine = new BlowfishEngine();
		engine.init(encrypt, new KeyParameter(CipherKeyUtil.held(p)));
		engine.processBlock(block, 0, block, 0);
	}
}
