/*
 * Wraps a JDK MessageDigest, or an HMAC Mac when a key is given, behind HashBase; exactly one of
 * md and mac is non-null after construction. reset, update and finish each dispatch on that
 * choice, and any lookup or key failure surfaces as a DigestSetupException.
 */
package PelvaLix;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HashBase over the JDK: the MessageDigest of the algorithm, or its HMAC when a key is given.
 * digestLength is in bits.
 */
abstract class MacBase extends HashBase
{
	private MessageDigest md = null;
	private Mac mac = null;

	MacBase(String algorithm, byte[] key) throws DigestSetupException
	{
		try
		{
			if (key == null)
				md = MessageDigest.getInstance(algorithm);
			else
			{
				// The Mac is looked up as "Hmac" followed by the same algorithm name, and the key
				// spec takes the Mac's own algorithm name.
				mac = Mac.getInstance("Hmac" + algorithm);
				mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new DigestSetupException(e);
		}
		// Lengths come in bytes, so a 20-byte result gives 160 bits.
		digestLength = 8 * (md != null ? md.getDigestLength() : mac.getMacLength());
	}

	@Override
	public void reset() throws DigestSetupException
	{
		if (md != null)
			md.reset();
		else
			mac.reset();
	}

	@Override
	protected void update(byte[] input, int offset, int length) throws DigestSetupException
	{
		if (md != null)
			md.update(input, offset, length);
		else
			mac.update(input, offset, length);
	}

	@Override
	protected byte[] finish() throws DigestSetupException
	{
		return md != null ? md.digest() : mac.doFinal();
	}
}
