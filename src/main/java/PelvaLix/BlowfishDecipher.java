package PelvaLix;

/**
 * The decrypting Blowfish engine.
 */
class BlowfishDecipher extends BlowfishCipher
{
	BlowfishDecipher(byte[] key, byte[] iv, int mode, int padding)
	{
		super(key, iv, mode, padding);
	}
}
