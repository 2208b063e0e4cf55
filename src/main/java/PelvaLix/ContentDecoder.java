package PelvaLix;

/**
 * Reads a PKCS#7 ContentInfo, SEQUENCE of the content type and the [0] EXPLICIT content, as it
 * arrives. explicitContent.content is the content element: an EnvelopedData for the
 * enveloped-data type, an ANY element otherwise.
 */
class ContentDecoder extends AsnElement
{
	ObjectIdentifier contentType = new ObjectIdentifier();
	ExplicitContent explicitContent = new ExplicitContent(0xa0);

	private final ContentFactory factory = new ContentFactory()
	{
		@Override
		AsnElement newContent()
		{
			return "1.2.840.113549.1.7.3".equals(contentType.oid) ? new EnvelopedData() : super.newContent();
		}
	};

	ContentDecoder()
	{
		tag = 0x30;
	}

	/**
	 * Decodes from index as far as the data goes; returns the index reached.
	 */
	int decode(byte[] data, int index)
	{
		return decodeFrom(data, index);
	}

	@Override
	public void writeTo(BerElement writer) throws AS2Exception
	{
		BerElement elem = new BerElement();
		contentType.writeTo(elem);
		explicitContent.writeTo(elem);
		elem.setTagNumber(tag);
		writer.writeChunk(elem.toBytes());
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		index = contentType.decodeFrom(data, index);
		if (!contentType.done)
			return index;
		index = explicitContent.decodeExplicit(data, index, factory);
		if (!explicitContent.done)
			return index;
		return skipEndOfContents(data, index);
	}
}
