package PelvaLix;

class FixedTagElement extends AsnElement
{

	public FixedTagElement()
	{
	    tag = 2;
	}

	/**
	 * Add the contents of this instance to the data elements of the supplied BER
	 * element.
	 */
	public void encode(BerElement parent) throws AS2Exception
	{
	    // content is written as octets under this instance's tag.
	    parent.writeOctets(content, tag);
	}

}
