package PelvaLix;

/*
	Combines an MD5 and a SHA-1 digest into one 36-byte digest.
*/
	
public class CombinedDigest extends DigestBase
{
	public CombinedDigest()
	{
		// 36 bytes: 16 from the first digest followed by 20 from the second.
		digestLength = 16 + 20;

		try
		{
			reset();
		}
		catch(Exception ex) {}
	}
	
	@Override
	protected void update(
		byte [] input, int offset, int length) throws DigestException
	{
		if(input == null)
		{
			throw new NullArgumentException("data");
		}
		// The output range is the input range itself, so the data is left unchanged.
		first.updateTo(input, offset, length, input, offset);
		second.updateTo(input, offset, length, input, offset);
	}

	@Override
	protected byte [] digest()throws DigestException
	{
		byte [] emptyArray = new byte[0];

		// Finish both digest computations.
		first.updateCopy(emptyArray, 0, 0);
		second.updateCopy(emptyArray, 0, 0);

		byte [] firstDigest = DigestUtil.digestOf(first);
		byte [] secondDigest = DigestUtil.digestOf(second);

		// Merge the two digests together.
		digest = new byte[digestLength];
		
		// The second digest starts right after the first digest's actual length.
		System.arraycopy(
			firstDigest, 0,
			digest, 0,
			firstDigest.length);
		
		System.arraycopy(
			secondDigest, 0,
			digest, firstDigest.length,
			secondDigest.length);
		
		return digest;
	}
	

	// Creates new instances of the two underlying digests.
	@Override
	public void reset() throws DigestException
	{
		// Replaces both digests with fresh instances instead of resetting them.
		first = new Md5();
		second = DigestBase.create("SHA1");
	}
	
	private DigestBase first;
	private DigestBase second;
}
