/*
 * Block cipher whose key is expanded once in the constructor into sKey and sBox, which
 * transformBlock then reuses for every block.
 */
package PelvaLix;

/**
 * This class represents the Twofish algorithm
 */

class TwofishCipher extends BlockCipherBase
{
	private int sKey[] = new int[40];
	private int sBox[] = new int[256 * 4];
	
	TwofishCipher(byte key[], byte iv[], int mode, int padding)
	{
		super(iv,16,16, mode, padding);

		TwofishUtil.expandKey(key, sKey, sBox);
		// Both flags are set here because key expansion is complete before any block can be
		// transformed.
		keyInitialized = true;
		engineInitialized = true;
	}

	protected void transformBlock() throws Exception
	{
		TwofishUtil.processBlock(block, sKey, sBox);
	}
}
