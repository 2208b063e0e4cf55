package PelvaLix;

/**
 * Base of the second family of hashes. updateTo hashes a range and copies it to the output,
 * updateCopy hashes the last range, finishes the hash (kept in both digest and hashValue) and
 * returns a copy of the range. A subclass finishes the hash in digest() or in getDigest(), and
 * gives its length in digestLength or hashSizeBits.
 */
abstract class DigestBase
{
	protected int digestLength = 0, hashSizeBits = 0;
	protected byte[] digest = new byte[0], hashValue = new byte[0];

	/**
	 * The hash named "SHA1" or "MD5".
	 */
	public static DigestBase create(String algorithm) throws DigestException
	{
		if (algorithm.equals("SHA1"))
			return new Sha1();
		else if (algorithm.equals("MD5"))
			return new Md5();
		throw new DigestException("Hash algorithm " + algorithm + " is not supported.");
	}

	public int updateTo(byte[] input, int offset, int length, byte[] output, int outputOffset) throws DigestException
	{
		update(input, offset, length);
		System.arraycopy(input, offset, output, outputOffset, length);
		return length;
	}

	public byte[] updateCopy(byte[] input, int offset, int length) throws DigestException
	{
		update(input, offset, length);
		digest = hashValue = digest();
		byte[] output = new byte[length];
		System.arraycopy(input, offset, output, 0, length);
		return output;
	}

	public abstract void reset() throws DigestException;

	protected abstract void update(byte[] input, int offset, int length) throws DigestException;

	/**
	 * Finishes the hash; hands on to getDigest().
	 */
	protected byte[] digest() throws DigestException
	{
		return getDigest();
	}

	protected byte[] getDigest() throws DigestException
	{
		return hashValue;
	}
}
