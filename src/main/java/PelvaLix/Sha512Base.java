package PelvaLix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-512 core of the variants, over the JDK digest "SHA-" + digestLength (SHA-384 or SHA-512).
 * A variant sets digestLength and writes its initial hash value in state after reset; the JDK
 * digests start from the standard values, so state is only kept.
 */
class Sha512Base extends DigestBase
{
	protected long[] state = new long[8];
	private MessageDigest md;

	Sha512Base()
	{
		digestLength = 512;
		reset();
	}

	@Override
	public void reset() throws DigestSetupException
	{
		try
		{
			md = MessageDigest.getInstance("SHA-" + digestLength);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new DigestSetupException(e);
		}
	}

	@Override
	protected void update(byte[] input, int offset, int length)
	{
		if (input == null)
			throw new NullArgumentException("data");
		md.update(input, offset, length);
	}

	@Override
	protected byte[] digest()
	{
		return digest = md.digest();
	}

	protected void copyTo(Sha512Base copy) throws CloneNotSupportedException
	{
		System.arraycopy(state, 0, copy.state, 0, state.length);
		copy.md = (MessageDigest) md.clone();
	}
}
