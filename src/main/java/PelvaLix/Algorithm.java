/*
 * Decodes and encodes an AlgorithmIdentifier SEQUENCE (tag 0x30): an OID followed by optional
 * parameters.
 */
package PelvaLix;

/**
 * An X.509 AlgorithmIdentifier: the algorithm OID and its optional parameters (ANY).
 */
class Algorithm extends ListElementBase
{
	ObjectIdentifier algorithm = new ObjectIdentifier();
	AttributeValue parameters = null;

	Algorithm()
	{
		tag = 0x30;
	}

	@Override
	protected AsnElement newElement()
	{
		// Hands out the OID until it is fully decoded, then creates a new parameters element for
		// the next element read.
		return !algorithm.done ? algorithm : (parameters = new AttributeValue());
	}

	@Override
	public void encode(BerElement writer) throws AS2Exception
	{
		BerElement elem = new BerElement();
		algorithm.writeTo(elem);
		if (parameters != null)
			parameters.writeTo(elem);
		elem.setTagNumber(tag);
		writer.writeChunk(elem.toBytes());
	}
}
