package PelvaLix;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a deflate stream (zlib, or raw with setNoWrap(true)) read from another stream. With
 * setAutoFlush(true) a read returns 0 when the input has nothing more for now, so more can be
 * appended to it and read later; otherwise that is the end of the stream.
 */
class InflaterStream extends InputStream
{
	private InputStream in;
	private Inflater inflater = new Inflater();
	private boolean autoFlush = false;
	private byte[] input = new byte[4096];

	InflaterStream(InputStream in) throws IOException
	{
		this.in = in;
	}

	void setNoWrap(boolean noWrap)
	{
		inflater.end();
		inflater = new Inflater(noWrap);
	}

	void setAutoFlush(boolean autoFlush)
	{
		this.autoFlush = autoFlush;
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
	}

	@Override
	public int read(byte[] output, int offset, int length) throws IOException
	{
		try
		{
			while (true)
			{
				int n = inflater.inflate(output, offset, length);
				if (n > 0 || length == 0)
					return n;
				if (inflater.finished() || inflater.needsDictionary())
					return -1;
				int r = in.read(input, 0, input.length);
				if (r <= 0)
					return autoFlush ? 0 : -1;
				inflater.setInput(input, 0, r);
			}
		}
		catch (DataFormatException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException
	{
		inflater.end();
		in.close();
	}
}
