package PelvaLix;

class CertificateSet extends AsnElementSet
{

	public CertificateSet()
	{
	    tag = 49;
	}

	public void encode(BerElement parent) throws AS2Exception
	{
	    BerElement sequence = new BerElement();
	
	    for (int i = 0; i < items.size(); i++)
	    {    
	        if (items.get(i) instanceof AsnElement)
	            ((ContentType)items.get(i)).encode(sequence);
	        else
	            throw new AS2Exception(222, "Type validation error in ExtendedCertificatesAndCertificates.");
	    }
	
	    // The tag is applied only after all items are encoded into the set, which is then appended
	    // to the parent as one element.
	    sequence.setTagNumber(tag);
	    parent.writeChunk(sequence.toBytes());
	}

	protected AsnElement createItem()
	{
	    // New items are ContentType, the type encode casts each item to.
	    return new ContentType();
	}

}
