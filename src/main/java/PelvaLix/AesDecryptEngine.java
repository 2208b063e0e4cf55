package PelvaLix;

/**
 * The decrypting Triple-DES engine.
 */
class AesDecryptEngine extends AesModeEngine
{
	AesDecryptEngine(byte[] secretKey, byte[] iv, int mode, int padding)
	{
		super(secretKey, iv, mode, padding);
	}
}
