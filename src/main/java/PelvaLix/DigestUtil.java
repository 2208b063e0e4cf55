package PelvaLix;

/**
 * Hash helpers.
 */
class DigestUtil
{
	/**
	 * The hash that updateCopy finished.
	 */
	static byte[] digestOf(DigestBase hash)
	{
		return hash.digest;
	}
}
