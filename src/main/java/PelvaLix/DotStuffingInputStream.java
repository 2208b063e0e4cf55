package PelvaLix;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple input stream that performs SMTP dot-stuffing. i.e., Each line
 * beginning with a '.' is prefixed with another '.'.
 */
class DotStuffingInputStream extends InputStream
{
	/**
	 * Construct the object.
	 */
	DotStuffingInputStream(InputStream s)
	{
		source = s;
	}

	/**
	 * Override the read method. Reads a single byte through
	 * read(buffer, start, length).
	 * 
	 * @exception java.io.IOException
	 *                IOException thrown by operations on this stream.
	 */
	@Override
	public int read() throws IOException
	{
		// A fresh one-byte array per call, filled through the buffered read so dot-stuffing
		// applies to single-byte reads too.
		byte[] b = new byte[1];
		int ret = read(b, 0, 1);
		// Masked to 0..255 so a 0xFF data byte is not mistaken for the end-of-stream value -1.
		return (ret == -1) ? ret : b[0] & 0xff;
	}

	/**
	 * Override the read method.
	 * 
	 * @param b
	 *            A buffer to place the data in.
	 * @param off
	 *            The offset in the buffer to place the data.
	 * @param len
	 *            The number of bytes to write to the buffer.
	 * @return >0 The number of bytes read. -1 End of stream.
	 * @exception java.io.IOException
	 *                IOException thrown by operations on this stream.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// The buffer only grows to exactly len. Bytes not yet returned are moved to the front, and
		// the source is asked only for the shortfall.
		if (len > bufferLength)
		{
			// Need to buffer more.
			byte[] oldBuffer = buffer;
			buffer = new byte[len];
			System.arraycopy(oldBuffer, bufferStart, buffer, 0, bufferLength);
			// The source may return fewer bytes than asked for. Only what it returns is added to
			// bufferLength.
			int r = source.read(buffer, bufferLength, len - bufferLength);
			// Check for end of stream from source.
			if (r == -1)
			{
				// If buffer is empty as well, return -1 for end of stream
				// encountered.
				if (bufferLength == 0)
				{
					// -1 is returned only when the source is exhausted and no buffered bytes
					// remain.
					return -1;
				}
				// Otherwise the next call will get -1.
			}
			else
				bufferLength += r;
			// Reset bufferStart so it starts at zero.
			bufferStart = 0;

		}
		// Note: If bufferLength is == 0, here, it will end up processing zero.
		// bytes.

		int count = 0;
		int targetPos = bufferStart + bufferLength;
		// Stops when the caller's len is filled or the buffered bytes run out, so count can be
		// less than len.
		for (; count < len && bufferStart < targetPos; ++count)
		{
			// Check for doubling up of period at start of line.
			if (buffer[bufferStart] == '.' && atLineStart)
			{
				// The extra '.' is emitted without consuming input. The next iteration copies the
				// original '.', e.g. ".a\n" comes out as "..a\n". Only '\n' starts a new line; a
				// lone '\r' does not.
				b[off + count] = '.';
				// No need to advance bufferStart or bufferLength. Just set
				// so atLineStart is false.
				atLineStart = false;
			}
			else
			{
				// Set flag indicating whether the next char will be at the
				// start of the line...
				atLineStart = (buffer[bufferStart] == '\n');
				// Copy the character to the caller's buffer.
				b[off + count] = buffer[bufferStart++];
			}
		}

		// Recalculate bufferLength.
		bufferLength = targetPos - bufferStart;
		return count;
	}

	/**
	 * Override the close method.
	 * 
	 * @exception java.io.IOException
	 *                IOException thrown by operations on this stream.
	 */
	@Override
	public void close() throws IOException
	{
		source.close();
	}

	/**
	 * Source stream that contains the message data.
	 */
	InputStream source;
	/**
	 * Internal buffer to hold data before it's resent to caller.
	 */
	private byte[] buffer = new byte[0];
	/**
	 * Position of start of buffered data in 'buffer' array.
	 */
	private int bufferStart = 0;
	/**
	 * Length of buffered data in 'buffer' array (not necessarily the same as
	 * the length of the array).
	 */
	private int bufferLength = 0;
	/**
	 * Indicate whether next character read will be at the start of a line...
	 * Set to true initially.
	 */
	private boolean atLineStart = true;
}
