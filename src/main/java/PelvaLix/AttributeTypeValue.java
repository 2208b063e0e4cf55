/*
 * Reads and writes one AttributeTypeAndValue SEQUENCE: the type OID, then its ANY value, encoded
 * into a child buffer tagged 0x30 and appended to the writer.
 */
package PelvaLix;

/**
 * AttributeTypeAndValue of a name: SEQUENCE of the type OID and the value.
 */
class AttributeTypeValue extends AsnElement
{
	ObjectIdentifier type = new ObjectIdentifier();
	AttributeValue value = new AttributeValue();

	AttributeTypeValue()
	{
		tag = 0x30;
	}

	@Override
	public void writeTo(BerElement writer) throws AS2Exception
	{
		BerElement elem = new BerElement();
		type.writeTo(elem);
		value.writeTo(elem);
		elem.setTagNumber(tag);
		writer.writeChunk(elem.toBytes());
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		// Returns the index reached as soon as a part is not yet done. End-of-contents is skipped
		// only after both type and value are done.
		index = type.decodeFrom(data, index);
		if (!type.done)
			return index;
		index = value.decodeFrom(data, index);
		if (!value.done)
			return index;
		return skipEndOfContents(data, index);
	}
}
