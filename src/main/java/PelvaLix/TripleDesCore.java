/*
 * Runs one 8-byte block in place through BouncyCastle's DESedeEngine, building a 24-byte key from
 * the first 8 bytes CipherKeyUtil.held returns for each schedule; encryptBlock and decryptBlock
 * differ only in the direction flag.
 */
package PelvaLix;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Triple-DES (encrypt, decrypt, encrypt) block functions over the three DES key schedules.
 */
class TripleDesCore
{
	static void encryptBlock(byte[] block, int[] keyWords1, int[] keyWords2, int[] keyWords3)
	{
		run(true, block, keyWords1, keyWords2, keyWords3);
	}

	static void decryptBlock(byte[] block, int[] keyWords1, int[] keyWords2, int[] keyWords3)
	{
		run(false, block, keyWords1, keyWords2, keyWords3);
	}

	private static void run(boolean encrypt, byte[] block, int[] k1, int[] k2, int[] k3)
	{
		// A fresh key and engine for each block keep no state between calls.
		byte[] key = new byte[24];
		System.arraycopy(CipherKeyUtil.held(k1), 0, key, 0, 8);
		System.arraycopy(CipherKeyUtil.held(k2), 0, key, 8, 8);
		System.arraycopy(CipherKeyUtil.held(k3), 0, key, 16, 8);
		DESedeEngine engine = new DESedeEngine();
		engine.init(encrypt, new KeyParameter(key));
		engine.processBlock(block, 0, block, 0);
	}
}
