package PelvaLix;

/**
 * An ExtendedCertificateOrCertificate of a PKCS#7 certificate set, kept as encoded (an ANY). A MIME
 * NamedValue names it as its parent.
 */
class ContentType extends AttributeValue
{
	public void encode(BerElement writer) throws AS2Exception
	{
		writeTo(writer);
	}
}
