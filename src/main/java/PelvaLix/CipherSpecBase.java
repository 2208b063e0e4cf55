package PelvaLix;

/**
 * A cipher description: its key and block sizes (bits), the mode and padding it hands to its
 * engines, the key and IV, and the factories of the engines.
 */
abstract class CipherSpecBase
{
	protected SizeRange[] keySizes = new SizeRange[0];
	protected SizeRange[] blockSizes = new SizeRange[0];
	protected int blockSize, ivLength, keyLength;
	protected int mode = 1, padding = 2;
	protected byte[] key = new byte[0];
	protected byte[] iv = new byte[0];

	public abstract CipherEngine newEncryptor(byte[] key, byte[] iv) throws DigestException;

	public abstract CipherEngine newDecryptor(byte[] key, byte[] iv) throws DigestException;

	public abstract void generateKey() throws DigestException;

	public abstract void generateIv() throws DigestException;

	/**
	 * Checks the key size against keySizes and keeps a copy of the key.
	 */
	public void setKey(byte[] key) throws DigestException
	{
		SizeRange.check(keySizes, key.length * 8);
		this.key = key.clone();
		keyLength = key.length * 8;
	}

	public void setIv(byte[] iv) throws DigestException
	{
		this.iv = iv.clone();
	}
}
