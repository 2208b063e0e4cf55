package PelvaLix;

/**
 * An [n] EXPLICIT element: the tag around one inner element, content, which a ContentFactory makes
 * once the tag has been read.
 */
class ExplicitContent
{
	AsnElement content = null;
	boolean done = false;

	/**
	 * Reads and writes the explicit tag and its length.
	 */
	private final AsnElement wrapper = new AsnElement();

	ExplicitContent(int tag)
	{
		wrapper.tag = tag;
	}

	/**
	 * Decodes from index as far as the data goes; returns the index reached.
	 */
	int decodeExplicit(byte[] data, int index, ContentFactory factory)
	{
		if (done)
			return index;
		if (content == null)
		{
			index = wrapper.decodeHeader(data, index);
			if (!wrapper.headerParsed)
				return index;
			wrapper.checkTag();
			content = factory.newContent();
		}
		index = content.decodeFrom(data, index);
		if (!content.done)
			return index;
		index = wrapper.skipEndOfContents(data, index);
		done = wrapper.done;
		return index;
	}

	void writeTo(BerElement writer) throws AS2Exception
	{
		BerElement elem = new BerElement();
		content.writeTo(elem);
		elem.setTagNumber(wrapper.tag);
		writer.writeChunk(elem.toBytes());
	}
}
