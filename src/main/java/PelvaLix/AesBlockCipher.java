package PelvaLix;

/*
	Block cipher with 128- or 192-bit keys.
*/

public class AesBlockCipher extends BlockCipherBase
{
	/**
	 * The key size range runs from 128 to 192 in steps of 64, so only 16- or 24-byte keys qualify.
	 */
	public AesBlockCipher()
	{
		keySizes = new KeySizeRange [] {
			new KeySizeRange (128, 192, 64)
		};
	
		blockSize = 64;		
	}
	
	@Override
	public CipherEngine createEncryptor(byte [] key, byte [] iv)
		throws DigestException
	{
		return new AesModeEngine(key, iv, engineParam1, engineParam2);
	}
	@Override
	public CipherEngine createDecryptor(byte [] key, byte [] iv)
		throws DigestException
	{
		return new AesDecryptEngine(key, iv, engineParam1, engineParam2);
	}
	
	@Override
	public void expandKey(byte [] key) throws DigestException
	{
		super.expandKey(key);
		
		// Converts the key 8 bytes at a time. The third block exists only for a 24-byte key.
		convertKeyWord(keyBytes, 0);
		convertKeyWord(keyBytes, 8);
		if (keyBytes.length == 24) convertKeyWord(keyBytes, 16);
	}
}
