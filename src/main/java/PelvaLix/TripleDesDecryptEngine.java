/*
 * Adds nothing to TripleDesEngine; the mode alone picks encrypt or decrypt.
 */
package PelvaLix;

/**
 * The decrypting Triple-DES engine.
 */
class TripleDesDecryptEngine extends TripleDesEngine
{
	TripleDesDecryptEngine(byte[] secretKey, byte[] iv, int mode, int padding)
	{
		super(secretKey, iv, mode, padding);
	}
}
