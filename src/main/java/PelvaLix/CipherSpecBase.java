package PelvaLix;

/**
 * A cipher description: its key and block sizes (bits), the mode and padding it hands to its
 * engines, and the factories of the engines.
 */
abstract class CipherSpecBase
{
	protected SizeRange[] keySizes = new SizeRange[0];
	protected SizeRange[] blockSizes = new SizeRange[0];
	protected int blockSize, ivLength, keyLength;
	protected int mode = 1, padding = 2;

	public abstract CipherEngine newEncryptor(byte[] key, byte[] iv) throws DigestException;

	public abstract CipherEngine newDecryptor(byte[] key, byte[] iv) throws DigestException;

	public abstract void generateKey() throws DigestException;

	public abstract void generateIv() throws DigestException;

	/**
	 * Checks the key size against keySizes and keeps its length.
	 */
	public void setKey(byte[] key) throws DigestException
	{
		SizeRange.check(keySizes, key.length * 8);
		keyLength = key.length * 8;
	}

	public void setIv(byte[] iv) throws DigestException
	{
	}
}
