/*
 * Parses the certificate once, in the constructor, and keeps the MD5 hex text in hash, which
 * getHash returns.
 */
package PelvaLix;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The thumbprint of a DER certificate: its MD5 hash as colon-separated hex pairs, the form of
 * FileProcessor.thumbprintPattern.
 */
class HeaderHash
{
	private String hash;

	HeaderHash(byte[] certificate) throws BerException
	{
		try
		{
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
			byte[] digest = MessageDigest.getInstance("MD5").digest(cert.getEncoded());
			StringBuilder text = new StringBuilder();
			// The mask 0xff keeps negative bytes to two hex digits (-1 gives "ff"), and a colon
			// goes only before later pairs, so 16 digest bytes give 47 characters.
			for (byte b : digest)
				text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
			hash = text.toString();
		}
		catch (GeneralSecurityException e)
		{
			// A parse failure or a missing MD5 provider becomes BerException code 446.
			throw new BerException(e, 446, "Error decoding certificate: " + BerException.describe(e));
		}
	}

	String getHash()
	{
		return hash;
	}
}
