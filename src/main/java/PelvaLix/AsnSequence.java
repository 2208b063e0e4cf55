package PelvaLix;

class AsnSequence extends AsnElement
{
	VersionElement firstElement = new VersionElement();
	AsnComponent secondElement = new AsnComponent();
	AlgorithmIdentifier thirdElement;

	public AsnSequence()
	{
		// 0x30 is the constructed SEQUENCE tag.
		tag = 0x30;
		thirdElement = new AlgorithmIdentifier();
	}

	public AsnSequence( Algorithm algorithm )
	{
		tag = 0x30;
		thirdElement = new AlgorithmIdentifier( algorithm );
	}

	@Override
	public void writeTo( BerElement writer ) throws AS2Exception
	{
		BerElement berElement = new BerElement();
		firstElement.writeTo( berElement );
		secondElement.writeTo( berElement );
		thirdElement.writeTo( berElement );
		berElement.setTagNumber( tag );
		writer.writeChunk( berElement.toBytes() );
	}

	@Override
	protected int decodeContent( byte[] data, int index )
	{
		// Children decode in order. On an incomplete child this returns early. Finished children
		// return immediately from decodeFrom, so the next call resumes at the first unfinished
		// child.
		index = firstElement.decodeFrom( data, index );
		if ( !firstElement.done )
			return index;
		index = secondElement.decodeFrom( data, index );
		if ( !secondElement.done )
			return index;
		index = thirdElement.decodeFrom( data, index );
		if ( !thirdElement.done )
			return index;

		return skipEndOfContents( data, index );
	}
}
