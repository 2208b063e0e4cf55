package PelvaLix;

/**
 * IssuerAndSerialNumber, the recipient identifier in a RecipientInfo: the
 * issuer Name and the serial number INTEGER.
 */
class IssuerAndSerialNumber extends AsnElement
{
	Name issuer = new Name();
	FixedTagElement serialNumber = new FixedTagElement();

	IssuerAndSerialNumber()
	{
		tag = 0x30;
	}

	@Override
	public void writeTo(BerElement writer) throws AS2Exception
	{
		BerElement elem = new BerElement();
		issuer.rdnSequence.writeTo(elem);
		serialNumber.writeTo(elem);
		elem.setTagNumber(tag);
		writer.writeChunk(elem.toBytes());
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		index = issuer.rdnSequence.decodeFrom(data, index);
		if (!issuer.rdnSequence.done)
			return index;
		index = serialNumber.decodeFrom(data, index);
		if (!serialNumber.done)
			return index;
		return skipEndOfContents(data, index);
	}

	/**
	 * A Name: its one form, the RDN sequence (SEQUENCE OF RdnSet).
	 */
	static class Name
	{
		ListElementBase rdnSequence = new ListElementBase()
		{
			{
				tag = 0x30;
			}

			@Override
			protected AsnElement newElement()
			{
				return new RdnSet();
			}
		};
	}
}
