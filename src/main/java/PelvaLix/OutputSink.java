package PelvaLix;

import java.io.IOException;

/**
 * Interface that lets a caller write output data to a receiver.
 */
interface OutputSink
{
	/**
	 * Write the given number of bytes to the output device.
	 * 
	 * @param buf
	 *            A byte array containing the data to be written.
	 * @param offset
	 *            The offset within the array to begin writing.
	 * @param len
	 *            The length of data to write.
	 */
	public void write(byte[] buf, int offset, int len) throws IOException;

	/**
	 * Flush the sink.
	 */
	public void flush() throws IOException;

	/**
	 * Finish writing to the sink.
	 */
	public void finish() throws IOException;
}
