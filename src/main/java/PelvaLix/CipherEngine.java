package PelvaLix;

/**
 * A cipher transform made by a cipher description. update transforms the whole blocks it has and
 * keeps the rest for the next call; doFinal transforms what is left.
 */
interface CipherEngine
{
	byte[] update(byte[] input, int offset, int length) throws DigestException;

	byte[] doFinal(byte[] input, int offset, int length) throws DigestException;
}
