package PelvaLix;

import java.util.Vector;

/**
 * SET OF (tag 0x31) or SEQUENCE OF: the items are decoded one after another up to the end of the
 * content, each made by the item hook. The item hook hands on from newElement() to newEntry() to
 * createItem(), and writing from writeTo() to encodeTo() to encode(), so a subclass overrides any
 * one of each.
 */
class ListElementBase extends AsnElement
{
	Vector items = new Vector();

	/**
	 * The item being decoded, and the content bytes decoded so far.
	 */
	private AsnElement current = null;
	private int consumed = 0;

	ListElementBase()
	{
		tag = 0x31;
	}

	public int size()
	{
		return items.size();
	}

	public Object get(int index)
	{
		return items.get(index);
	}

	@Override
	public void writeTo(BerElement writer) throws AS2Exception
	{
		encodeTo(writer);
	}

	public void encodeTo(BerElement writer) throws AS2Exception
	{
		encode(writer);
	}

	/**
	 * Writes the items under the tag.
	 */
	public void encode(BerElement writer) throws AS2Exception
	{
		BerElement set = new BerElement();
		for (int i = 0; i < items.size(); i++)
			((AsnElement) items.get(i)).writeTo(set);
		set.setTagNumber(tag);
		writer.writeChunk(set.toBytes());
	}

	protected AsnElement newElement()
	{
		return newEntry();
	}

	protected AsnElement newEntry()
	{
		return createItem();
	}

	/**
	 * An item of any type.
	 */
	protected AsnElement createItem()
	{
		return new AttributeValue();
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		while (true)
		{
			if (current == null)
			{
				// The content ends after contentLength bytes, or at an end-of-contents mark.
				if (!indefinite && consumed >= contentLength)
					return skipEndOfContents(data, index);
				if (indefinite && index + 1 >= data.length)
					return index;
				if (indefinite && data[index] == 0 && data[index + 1] == 0)
					return skipEndOfContents(data, index);
				current = newElement();
			}
			int next = current.decodeFrom(data, index);
			consumed += next - index;
			index = next;
			if (!current.done)
				return index;
			items.add(current);
			current = null;
		}
	}
}
