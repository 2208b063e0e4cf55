/*
 * Describes Blowfish to the cipher framework: keys from 1 to 448 in steps of 1, a fixed block size
 * of 64, and defaults for key, IV, mode and padding. The generate methods fill key and IV with
 * random bytes, and the factories pass the current mode and padding to the engines.
 */
package PelvaLix;

public class BlowfishCipherSpec extends AbstractCipherSpec
{
	public BlowfishCipherSpec()
	{
		keySizes = new SizeRange[] { new SizeRange( 1, 448, 1 ) };
		blockSizes = new SizeRange[] { new SizeRange( 64, 64, 0 ) };
		blockSize = 64;
		ivLength = 64;
		keyLength = 128;
		mode = 1;
		padding = 1;
	}

	@Override
	public CipherEngine newEncryptor( byte[] key, byte[] iv ) throws DigestException
	{
		return new BlowfishCipher( key, iv, mode, padding );
	}

	@Override
	public CipherEngine newDecryptor( byte[] key, byte[] iv ) throws DigestException
	{
		return new BlowfishDecipher( key, iv, mode, padding );
	}

	@Override
	public void generateKey() throws DigestException
	{
		// keyLength is in bits, so the default of 128 gives a 16-byte random key; generateIv
		// likewise gives 64 / 8 = 8 bytes.
		setKey( RandomBytes.generate( keyLength / 8 ) );
	}

	@Override
	public void generateIv() throws DigestException
	{
		setIv( RandomBytes.generate( ivLength / 8 ) );
	}

	@Override
	public void setKey( byte[] key ) throws DigestException
	{
		super.setKey( key );
	}
}
