/*
 * Sets up a cipher over 64-bit blocks and builds separate encrypt and decrypt engines from the
 * configured mode and padding.
 */
package PelvaLix;

/*
	Block cipher with 128- or 192-bit keys.
*/

public class TripleDesBlockCipher extends BlockCipherBase
{
	public TripleDesBlockCipher()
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
		return new TripleDesEngine(key, iv, engineMode, enginePadding);
	}
	@Override
	public CipherEngine createDecryptor(byte [] key, byte [] iv)
		throws DigestException
	{
		return new TripleDesDecryptEngine(key, iv, engineMode, enginePadding);
	}
	
	@Override
	public void expandKey(byte [] key) throws DigestException
	{
		super.expandKey(key);
		
		// Each 8-byte key part gets odd parity; a third part exists only in 24-byte keys, since
		// key sizes step from 128 to 192 bits.
		setOddParity(keyBytes, 0);
		setOddParity(keyBytes, 8);
		if (keyBytes.length == 24) setOddParity(keyBytes, 16);
	}
}
