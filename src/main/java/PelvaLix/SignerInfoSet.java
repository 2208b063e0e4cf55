/*
 * Encodes a list of SignerInfo entries as one ASN.1 element: each entry writes into a nested
 * BerElement, which is then tagged and passed whole to the caller's writer, while decoding creates
 * entries through newEntry.
 */
package PelvaLix;

class SignerInfoSet extends ListElementBase
{
	public SignerInfoSet()
	{
		// 49 is 0x31, the universal SET tag 17 with the constructed bit 0x20.
		tag = 49;
	}

	@Override
	public void writeTo( BerElement asnWriter ) throws AS2Exception
	{
		BerElement berElement = new BerElement();

		for ( int i = 0; i < items.size(); i++ )
		{
			if ( !( items.get( i ) instanceof SignerInfo ) )
			{
				// Thrown before anything reaches asnWriter, so a bad entry leaves the caller's
				// writer untouched.
				throw new AS2Exception( 222, "Type validation error in SignerInfos." );
			}

			SignerInfo signerInfo = (SignerInfo) this.items.get( i );
			signerInfo.writeTo( berElement );
		}

		berElement.setTagNumber( tag );
		asnWriter.writeChunk( berElement.toBytes() );
	}

	@Override
	protected AsnElement newEntry()
	{
		return new SignerInfo();
	}
}
