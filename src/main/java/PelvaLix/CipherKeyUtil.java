package PelvaLix;

/**
 * Key holders of the block engines. The engines keep their key schedules in int arrays; here those
 * arrays hold the key bytes themselves (the length in word 0, then the bytes four to a word), and
 * the block functions (TripleDesCore, BlowfishUtil, TwofishUtil) build the schedule with BouncyCastle.
 */
class CipherKeyUtil
{
	/**
	 * Stores the 8 DES key bytes at offset in words, as hold does.
	 */
	static void loadWords(byte[] key, int offset, int[] words)
	{
		hold(key, offset, 8, words);
	}

	/**
	 * Stores length key bytes from offset in words.
	 */
	static void hold(byte[] key, int offset, int length, int[] words)
	{
		java.util.Arrays.fill(words, 0);
		words[0] = length;
		for (int i = 0; i < length; i++)
			words[1 + i / 4] |= (key[offset + i] & 0xff) << (24 - 8 * (i % 4));
	}

	/**
	 * The key bytes stored by hold.
	 */
	static byte[] held(int[] words)
	{
		byte[] key = new byte[words[0]];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (words[1 + i / 4] >>> (24 - 8 * (i % 4)));
		return key;
	}
}
