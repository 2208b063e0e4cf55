package PelvaLix;

/**
 * An attribute value, which is ANY: it takes the tag it finds and keeps its content as encoded. An
 * indefinite-length value is read as the list of its nested values, and written back with a
 * definite length.
 */
class AttributeValue extends AsnElement
{
	private ListElementBase parts = null;

	@Override
	protected void checkTag()
	{
		acceptTag();
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		if (!indefinite)
			return super.decodeContent(data, index);
		if (parts == null)
		{
			parts = new ListElementBase();
			parts.indefinite = parts.headerParsed = true;
		}
		index = parts.decodeContent(data, index);
		done = parts.done;
		return index;
	}

	@Override
	public void writeTo(BerElement writer) throws AS2Exception
	{
		if (parts == null)
			super.writeTo(writer);
		else
		{
			parts.tag = tag;
			parts.writeTo(writer);
		}
	}

	public void encodeTo(BerElement writer) throws AS2Exception
	{
		writeTo(writer);
	}
}
