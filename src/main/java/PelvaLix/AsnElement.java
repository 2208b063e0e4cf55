package PelvaLix;

/**
 * Base BER element with incremental decoding. decodeFrom can be called again with more data and
 * returns the index to continue from.
 */
class AsnElement
{
	int tag = 5;
	byte[] content = new byte[0];
	boolean checkTags = true;

	// Only used during decoding.
	boolean complete = true;
	int headerLength = 0;
	int currentTag = 0;
	int contentLength = 0;
	boolean indefinite = false;
	boolean headerParsed = false;
	boolean done = false;

	public AsnElement()
	{
	}

	public void setTag( int tagNumber )
	{
		this.tag = tagNumber;
	}

	public void setCheckTags( boolean b )
	{
		checkTags = b;
	}

	public void setComplete( boolean b )
	{
		complete = b;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public void writeTo( BerElement writer ) throws AS2Exception
	{
		writer.writeOctets( content, tag );
	}

	public void decode( byte[] data ) throws AS2Exception
	{
		decodeFrom( data, 0 );
		if ( !done )
		{
			throw new AS2Exception( 447, "No more data." );
		}
	}

	public int decodeFrom( byte[] data, int index ) throws AS2Exception
	{
		// Once done, further calls consume nothing.
		if ( done )
			return index;

		if ( !headerParsed )
		{
			index = decodeHeader( data, index );
			if ( !headerParsed )
				return index;
			if ( checkTags )
				checkTag();
			// A definite length of 0 finishes at once.
			if ( !indefinite && contentLength == 0 )
			{
				done = true;
				onComplete();
				return index;
			}
		}
		index = decodeContent( data, index );
		if ( done )
			onComplete();
		return index;
	}

	protected int decodeContent( byte[] data, int index )
	{
		if ( indefinite )
			throw new AS2Exception( 702, "Not implemented." );
		else if ( headerParsed && index + contentLength <= data.length )
		{
			// Content is copied only when all contentLength bytes are present. Otherwise the index
			// is unchanged and the caller retries.
			content = StringBytes.copyRange( data, index, contentLength );
			index += contentLength;

			done = true;
			return skipEndOfContents( data, index );
		}
		else
			return index;
	}

	protected void onComplete()
	{
	}

	public int decodeHeader( byte[] data, int index )
	{
		// Header uses minimum 2 bytes.
		if ( data.length - index < 2 )
			return index;

		int headerLength = 0;
		currentTag = readUnsignedByte( data, index++ );
		headerLength++;
		int tagNumber = currentTag & 0x1f;

		if ( tagNumber == 0x1f ) // The high tag number form is not supported.
			throw new AS2Exception( 305, "Unsupported version." );

		int len = readUnsignedByte( data, index++ );
		headerLength++;

		// Two zero bytes, ignoring bit 0x20, form an end-of-contents marker and finish the
		// element.
		done = ( currentTag & ~0x20 ) == 0 && ( len & ~0x20 ) == 0;

		if ( done )
			return index;

		if ( ( len & 0x80 ) > 0 )
		{ // Indicates a multibyte length.
			// For example, 0x82 means two length bytes follow.
			byte b = (byte) ( len & ~0x80 ); // Number of length bytes to read.

			indefinite = b == 0;
			if ( indefinite )
			{ // Indefinite length mode.
				headerParsed = true;
				return index;
			}

			if ( b > 4 )
				throw new AS2Exception( 446, "Error decoding." );// The length must fit in an int.

			contentLength = 0;

			// If the length bytes are not all available yet, step back to the start of the header.
			if ( index + b > data.length )
				return index - 2;

			for ( int i = 0; i < b; i++ )
			{
				// For example, the bytes 0x01 0x2C give 256 + 44 = 300.
				contentLength = contentLength << 8 | readUnsignedByte( data, index++ );
				headerLength++;
			}
		}
		else
		{
			contentLength = len;
		}

		headerParsed = true;
		this.headerLength = headerLength;
		return index;
	}
	
	protected int readUnsignedByte(byte[] data, int index)
	{
		return data[index] & 0xff;
	}

	public byte[] getValue()
	{
		return toAsnValue().bytes;
	}

	public ChunkOutput toAsnValue() throws AS2Exception
	{
		BerElement asnWriter = new BerElement();
		writeTo( asnWriter );
		return asnWriter.toBytes();
	}

	protected void checkTag() throws AS2Exception
	{
		// The constructed bit 0x20 is ignored, so primitive and constructed forms of one tag both
		// pass.
		if ( ( currentTag & ~0x20 ) != ( tag & ~0x20 ) )
			throw new AS2Exception( 222, "ASN type mismatch. Expected: " + tag + " Found: " + currentTag );
	}

	public void acceptTag()
	{
		tag = currentTag;
	}

	public int skipEndOfContents( byte[] data, int index )
	{
		// If the data uses indefinite-length blocks, we must skip 2 bytes
		// consisting of 2 zeros to skip the End-of-Contents block.
		if ( indefinite )
		{
			if ( index + 1 >= data.length )
				return index;

			if ( readUnsignedByte( data, index ) != 0 || readUnsignedByte( data, index + 1 ) != 0 )
				throw new AS2Exception( 446, "Error decoding." );

			index += 2;
		}

		done = true;
		return index;
	}
}
