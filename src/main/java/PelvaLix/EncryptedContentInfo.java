/*
 * Decodes and encodes a SEQUENCE holding a content type, an encryption algorithm and, if present,
 * the encrypted content. Writing follows the same order as decoding.
 */
package PelvaLix;

/**
 * EncryptedContentInfo: the content type, the content encryption algorithm and the optional [0]
 * encrypted content, decoded in that order.
 */
class EncryptedContentInfo extends ListElementBase
{
	ObjectIdentifier contentType = new ObjectIdentifier();
	Algorithm encryptionAlgorithm;
	AttributeValue encryptedContent = null;

	EncryptedContentInfo()
	{
		this(new Algorithm());
	}

	EncryptedContentInfo(Algorithm algorithm)
	{
		tag = 0x30;
		encryptionAlgorithm = algorithm;
	}

	@Override
	protected AsnElement newElement()
	{
		// Returns the first unfinished child, so decoding fills the children in order. Once both
		// are done, any further element becomes the encrypted content.
		if (!contentType.done)
			return contentType;
		if (!encryptionAlgorithm.done)
			return encryptionAlgorithm;
		return encryptedContent = new AttributeValue();
	}

	@Override
	public void encode(BerElement writer) throws AS2Exception
	{
		BerElement elem = new BerElement();
		contentType.writeTo(elem);
		encryptionAlgorithm.writeTo(elem);
		// Absent content is left out, which is how the optional field stays optional.
		if (encryptedContent != null)
			encryptedContent.writeTo(elem);
		elem.setTagNumber(tag);
		writer.writeChunk(elem.toBytes());
	}
}
