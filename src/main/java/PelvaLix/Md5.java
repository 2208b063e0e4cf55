/*
 * Computes 128-bit MD5 digests, passing each call on to one Md5Digest.
 */
package PelvaLix;

/**
 * MD5 in the DigestBase family: an Md5Digest.
 */
class Md5 extends DigestBase
{
	private final Md5Digest md5 = new Md5Digest();

	Md5()
	{
		digestLength = 128;
	}

	@Override
	public void reset() throws DigestException
	{
		md5.reset();
	}

	@Override
	protected void update(byte[] input, int offset, int length) throws DigestException
	{
		md5.update(input, offset, length);
	}

	@Override
	protected byte[] digest() throws DigestException
	{
		// The result is also kept in the inherited digest field.
		return digest = md5.finish();
	}
}
