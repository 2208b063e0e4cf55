/*
 * Inflates raw deflate data fed in chunks: write gathers compressed bytes in one growing input
 * stream, and read pulls decompressed bytes from an inflater over it. write has to come before
 * read, since the inflater exists only after the first write.
 */
package PelvaLix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class StreamingDecoder
{
	public StreamingDecoder()
	{
	}

	public void write(byte [] input, int offset, int count)
	{
		try
		{
			// Create the inflater on the first chunk, append later chunks.
			if (decoderInput == null)
			{
				decoderInput = new ByteArrayBufferStream(
					// Copy the given range of the array.
					StringBytes.copyRange(input, offset, count));
				
				inflater = new InflaterStream(decoderInput);
				// No-wrap means the input carries no zlib header or trailer.
				inflater.setNoWrap(true);
				inflater.setAutoFlush(true);
			}
			else
			{
				decoderInput.append(input, offset, count);
			}
		}
		catch(IOException ioEx)
		{
			// I/O failures leave as BerException, which needs no throws clause here.
			throw new BerException(ioEx);
		}

	}
	
	public int read(byte [] output, int offset, int count)
	{
		try
		{
			return inflater.read(output, offset, count);
		}
		catch(IOException ioEx)
		{
			throw new BerException(ioEx);
		}
	}
	
	public void close()
	{
		try
		{
			if (output != null) output.close();
			
			if (inflater != null) inflater.close();			
		}
		catch(IOException ioEx)
		{
			throw new BerException(ioEx);
		}
	}

	private ByteArrayOutputStream buffer = null;

	private ByteArrayBufferStream decoderInput = null;
	
	private OutputChannel output = null;
	
	private InflaterStream inflater = null;
	
	private int mode = 4;
}
