/*
 * Holds a CMS EnvelopedData SEQUENCE with three members: version, recipient infos and encrypted
 * content info. Encoding writes the members into a nested BerElement and wraps them in the tag.
 * Decoding can stop partway and return the index it reached.
 */
package PelvaLix;

class EnvelopedData extends AsnElement
{
	VersionElement version = new VersionElement();
	RecipientInfoSet recipientInfos = new RecipientInfoSet();
	EncryptedContentInfo encryptedContentInfo;

	public EnvelopedData()
	{
		tag = 0x30;
		encryptedContentInfo = new EncryptedContentInfo();
	}

	public EnvelopedData( Algorithm algorithm )
	{
		tag = 0x30;
		encryptedContentInfo = new EncryptedContentInfo( algorithm );
	}

	@Override
	public void writeTo( BerElement writer ) throws AS2Exception
	{
		BerElement berElement = new BerElement();
		version.writeTo( berElement );
		recipientInfos.writeTo( berElement );
		encryptedContentInfo.writeTo( berElement );
		// The tag is set once the members are written, so the output is a 0x30 SEQUENCE around
		// them.
		berElement.setTagNumber( tag );
		writer.writeChunk( berElement.toBytes() );
	}

	@Override
	protected int decodeContent( byte[] data, int index )
	{
		// Members decode in order, and an incomplete member returns at once, leaving the later
		// members undecoded.
		index = version.decodeFrom( data, index );
		if ( !version.done )
			return index;
		index = recipientInfos.decodeFrom( data, index );
		if ( !recipientInfos.done )
			return index;
		index = encryptedContentInfo.decodeFrom( data, index );
		if ( !encryptedContentInfo.done )
			return index;

		// Reached only once all three members are done.
		return skipEndOfContents( data, index );
	}
}
