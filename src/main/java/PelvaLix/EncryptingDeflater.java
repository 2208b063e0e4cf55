package PelvaLix;

import java.io.IOException;

/**
 * Implements an encrypting deflater stream.
 */
class EncryptingDeflater {
	/**
	 * Reusable buffer.
	 */
	private byte[] buffer = new byte[4096];

	/**
	 * Deflater producing the output.
	 */
	protected Deflater deflater;

	/**
	 * Keystream applied to the deflated output, if set.
	 */
	protected KeyStream keyStream;

	/**
	 * Target of encrypted data.
	 */
	protected OutputSink output;

	/**
	 * Writes the output of a deflater out to the sink.
	 * 
	 * @return Number of bytes deflated.
	 */
	private int deflateChunk() throws IOException {
		int outLen = deflater.deflate(buffer, 0, buffer.length);
		encryptAndWrite(buffer, outLen);

		return outLen;
	}

	/**
	 * Encrypts a chunk of data and writes it out to the sink.
	 * 
	 * @param inBuffer
	 *            Buffer of data to encrypt.
	 * @param len
	 *            Number of bytes to write out.
	 */
	public void encryptAndWrite(byte[] inBuffer, int len) throws IOException {
		// Without a keystream, the deflated bytes are written unchanged.
		if (keyStream != null) {
			for (int i = 0; i < len; i++) {
				// next() is taken before feed(), and feed() gets the plain byte rather than the
				// result, so reordering changes the output.
				byte encrypted = (byte) (inBuffer[i] ^ keyStream.next());

				keyStream.feed(inBuffer[i]);
				// The caller's buffer is overwritten in place with the encrypted bytes.
				inBuffer[i] = encrypted;
			}
		}

		if (len > 0) {
			output.write(inBuffer, 0, len);
		}
	}

	/**
	 * Writes data to the deflater stream.
	 * 
	 * @param inBuffer
	 *            Buffer of data to deflate.
	 * @param start
	 *            Offset into buffer.
	 * @param len
	 *            Number of bytes to process.
	 */
	public void write(byte[] inBuffer, int start, int len) throws IOException {
		int chunkLen;

		while (len > 0) {
			// Never process too much.
			chunkLen = len >= 1000 ? 1000 : len;

			// Deflate this chunk.
			deflater.setInput(inBuffer, start, chunkLen);

			// Empty the deflater.
			while (!deflater.needsInput()) {
				// If no data was output on a call... An error.
				if (deflateChunk() <= 0 && !deflater.needsInput()) {
					throw new IOException("Failed to deflate input.");
				}
			}

			// The input is handed to the deflater at most 1000 bytes at a time.
			start += chunkLen;
			len -= chunkLen;
		}
	}

	/**
	 * Finishes output for the instance.
	 */
	public void finish() throws IOException {
		deflater.finish();

		// Unlike write and flush, this loop has no check for a call that makes no
		// progress.
		while (!deflater.finished()) {
			deflateChunk();
		}

		output.flush();
	}

	/**
	 * Flushes the deflater and writes out its remaining output.
	 */
	public void flush() throws IOException {
		deflater.startFlush();

		while (!deflater.flushed()) {
			// If no data was output on a call... An error.
			if (deflateChunk() <= 0 && !deflater.flushed()) {
				throw new BerException(199, "Unable to deflate all input.");
			}
		}

		// Write what remains, without the keystream.
		int pendingLen = deflater.drain(buffer, 0, buffer.length);
		if (pendingLen > 0) {
			output.write(buffer, 0, pendingLen);
		}

		output.flush();
	}
}
