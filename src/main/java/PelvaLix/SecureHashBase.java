package PelvaLix;

/**
 * A MacBase: the hash of the algorithm, or its HMAC when a key is given.
 */
abstract class SecureHashBase extends MacBase
{
	SecureHashBase(String algorithm, byte[] key) throws DigestException
	{
		super(algorithm, key);
	}
}
