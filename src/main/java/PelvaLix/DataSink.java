package PelvaLix;

/**
 * Interface exposing the required methods to let another object receive
 * protocol data streams.
 */
public interface DataSink {
	/**
	 * Writes a block of data.
	 * 
	 * @param data
	 *            Data buffer.
	 * @param tag
	 *            Data tag or content name.
	 * @param contentType
	 *            Content type.
	 * @param encoding
	 *            Content encoding.
	 * @param len
	 *            Length value.
	 * @param flags
	 *            Flags for the block.
	 */
	public void writeBlock(byte[] data, String tag, String contentType,
			String encoding, int len, int flags);

	/**
	 * Writes a block of data.
	 * 
	 * @param buf
	 *            Data buffer.
	 * @param tag
	 *            Data tag or content name.
	 * @param contentType
	 *            Content type.
	 * @param encoding
	 *            Content encoding.
	 * @param secure
	 *            Flag for the block.
	 */
	public void writeFlagged(byte[] buf, String tag, String contentType,
			String encoding, boolean secure);
}
