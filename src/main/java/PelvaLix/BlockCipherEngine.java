package PelvaLix;

/**
 * This class represents the BlockCipher algorithm
 */

class BlockCipherEngine extends BlockCipherBase
{
	private int sKey[] = new int[40];
	private int sBox[] = new int[256 * 4];
	
	BlockCipherEngine(byte key[], byte iv[], int direction, int mode)
	{
		super(iv,16,16, direction, mode);

		// The key is expanded once here, and every block reuses sKey and sBox.
		CipherCore.expandKey(key, sKey, sBox);
		keyInitialized = true;
		engineInitialized = true;
	}

	protected void transformBlock() throws Exception
	{
		CipherCore.processBlock(block, sKey, sBox);
	}
}
