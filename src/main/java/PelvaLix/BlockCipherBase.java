package PelvaLix;

/**
 * Block cipher base in two roles. As an engine (the CipherBase constructor) its hook transform()
 * hands on to transformBlock(), so an engine overrides either. As a cipher description (the
 * no-argument constructor) it checks and keeps keys and makes the engines.
 */
abstract class BlockCipherBase extends CipherBase
{
	/**
	 * Set by the engines.
	 */
	protected boolean keyInitialized, engineInitialized, blockMode, ivSet, canTransformMultipleBlocks, canReuseTransform;

	/**
	 * Description: the key sizes and the block size in bits, the mode and padding handed to the
	 * engines, and the key set by expandKey.
	 */
	protected SizeRange[] keySizes = new SizeRange[0];
	protected int blockSize = 0;
	protected int engineMode = 1, enginePadding = 2;
	protected byte[] keyBytes = new byte[0];

	BlockCipherBase()
	{
		super(null, 0, 0, 0, 0);
	}

	BlockCipherBase(byte[] iv, int blockBytes, int ivBytes, int mode, int padding)
	{
		super(iv, blockBytes, ivBytes, mode, padding);
	}

	protected void transform() throws Exception
	{
		transformBlock();
	}

	protected void transformBlock() throws Exception
	{
	}

	/**
	 * The encrypting engine of a description; a description overrides it.
	 */
	public CipherEngine createEncryptor(byte[] key, byte[] iv) throws DigestException
	{
		throw new DigestException("No cipher engine.");
	}

	/**
	 * The decrypting engine of a description; a description overrides it.
	 */
	public CipherEngine createDecryptor(byte[] key, byte[] iv) throws DigestException
	{
		throw new DigestException("No cipher engine.");
	}

	/**
	 * Checks the key size against keySizes and keeps a copy of the key in keyBytes.
	 */
	public void expandKey(byte[] key) throws DigestException
	{
		SizeRange.check(keySizes, key.length * 8);
		keyBytes = key.clone();
	}

	/**
	 * Sets odd parity in the 8 DES key bytes at offset.
	 */
	protected void setOddParity(byte[] key, int offset)
	{
		for (int i = offset; i < offset + 8; i++)
			key[i] = (byte) ((key[i] & 0xfe) | (Integer.bitCount(key[i] & 0xfe) & 1 ^ 1));
	}
}
