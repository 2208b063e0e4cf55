package PelvaLix;

/**
 * Random keys and IVs.
 */
class RandomBytes
{
	/**
	 * count bytes from a SecureRandomSource.
	 */
	static byte[] generate(int count)
	{
		byte[] b = new byte[count];
		new SecureRandomSource().fillBytes(b);
		return b;
	}
}
