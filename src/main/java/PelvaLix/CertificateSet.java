/*
 * Encodes its items as one BER element: each item encodes itself into a fresh child element, which
 * is then tagged and written to the parent as bytes.
 */
package PelvaLix;

class CertificateSet extends AsnElementSet
{

	public CertificateSet()
	{
	    tag = 49;
	}

	public void encode(BerElement parent) throws AS2Exception
	{
	    BerElement set = new BerElement();
	
	    for (int i = 0; i < items.size(); i++)
	    {    
	        if (items.get(i) instanceof AsnElement)
	            ((ContentType)items.get(i)).encode(set);
	        else
	            throw new AS2Exception(222, "Type validation error in ExtendedCertificatesAndCertificates.");
	    }
	
	    set.setTagNumber(tag);
	    parent.writeChunk(set.toBytes());
	}

	/**
	 * New items for this set are created as ContentType instances.
	 */
	protected AsnElement createItem()
	{
	    return new ContentType();
	}

}
