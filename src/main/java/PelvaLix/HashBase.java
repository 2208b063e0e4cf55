/*
 * Drives subclass hashing through update, finish and reset. digestRange and digestStream reset,
 * feed data and finish in one call, while updateTo and updateCopy feed a range without resetting
 * and hand that same range back. The finished hash is kept in digestValue until the next finish
 * replaces it.
 */
package PelvaLix;

import java.io.IOException;
import java.io.InputStream;

/*
	Base class for hash (digest) classes.
*/

abstract class HashBase
{
	/*
		Use HashBase.create() to instantiate these when the
		algorithm can vary depending on a parameter.
	*/
	
	public static HashBase create(String algorithm)
		throws DigestSetupException
	{
		// Names match exactly and case-sensitively, so "sha1" or "SHA-1" reach the exception
		// below.
		if(algorithm.equals("SHA1"))
			return new Sha1Digest();
		else if(algorithm.equals("MD5"))
			return new Md5Digest();
			
		throw new DigestSetupException("Hash algorithm "+algorithm+" is not supported.");
	}

	protected int digestLength = 0;
	/**
	 * Empty until some finish runs; getDigest returns this array itself rather than a copy.
	 */
	protected byte [] digestValue = new byte[0];
	protected int digestOffset = 0;
	
	public int getDigestLength()
	{
		return digestLength;
	}
	public byte [] getDigest()
	{
		return digestValue;
	}
	public int updateTo(
		byte [] input, int offset, int length,
		byte [] output, int outputOffset)
		throws DigestSetupException
	{
		// The range is hashed and then copied unchanged into output, so the call works as a
		// pass-through that returns the byte count.
		update(input, offset, length);
		
		System.arraycopy(input, offset, output, outputOffset, length);
		
		return length;
	}

	
	// Updates with the given range, finishes the digest and
	// returns a copy of the range.
	public byte [] updateCopy(
		byte [] input, int offset, int length)
		throws DigestSetupException
	{
		update(input, offset, length);
		// Finishing here lets a caller close the hash with an empty range, as CombinedDigest does
		// with its two inner digests.
		digestValue = finish();
		
		byte [] output = new byte[length];
		
		System.arraycopy(input, offset, output, 0, length);
		
		return output;
	}
	
	public abstract void reset() throws DigestSetupException;
	
	public byte [] digest(byte [] input)
		throws DigestSetupException
	{
		return digestRange(input, 0, input.length);
	}
	
	public byte [] digestRange(
		byte [] input, int offset, int length)
		throws DigestSetupException
	{
		reset();
		update(input, offset, length);
		digestValue = finish();
		
		// Cloned so callers cannot change the stored result through the returned array.
		return digestValue.clone();
	}


	public byte [] digestStream(InputStream input)
		throws DigestSetupException, IOException
	{
		reset();
		
		// Use a temporary buffer.
		byte [] stageBytes = new byte[0x8000];
		int count = 0;

		// Stop at end-of-file.
		while((count = input.read(stageBytes, 0, stageBytes.length)) > 0)
		{
			update(stageBytes, 0, count);
		}
		
		digestValue = finish();
		
		return digestValue.clone();
	}

	protected abstract void update(
		byte [] input, int offset, int length)
		throws DigestSetupException;
	protected abstract byte [] finish()
		throws DigestSetupException;
}
