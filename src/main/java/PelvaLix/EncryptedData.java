package PelvaLix;

/**
 * EncryptedData: sequence of a version number and the encrypted content info.
 */
class EncryptedData extends AsnElement {
	/**
	 * Embedded version.
	 */
	VersionElement version;

	/**
	 * Embedded encrypted content info.
	 */
	EncryptedContentInfo encryptedContentInfo;

	/**
	 * Default constructor.
	 */
	public EncryptedData() {
		version = new VersionElement();
		encryptedContentInfo = new EncryptedContentInfo();
		// 0x30 is the BER tag of a constructed SEQUENCE.
		tag = 0x30;
	}

	/**
	 * Writes the content to the byte stream.
	 * 
	 * @param elem
	 *            Element to write to.
	 * @throws BerException
	 */
	@Override
	public void writeTo(BerElement elem) throws BerException {
		BerElement temp = new BerElement();

		// The version must be written before the encrypted content info, the same order
		// decodeContent reads them.
		version.writeTo(temp);
		encryptedContentInfo.writeTo(temp);

		temp.setTagNumber(tag);
		elem.writeChunk(temp.toBytes());
	}

	/**
	 * Parse the passed-in data stream: the version, then the encrypted content info, then
	 * the end of the contents, stopping at the first incomplete part.
	 * 
	 * @param buffer
	 *            Buffer to process.
	 * @param offset
	 *            Offset to start reading at.
	 * @return Offset reached by the parse.
	 */
	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		// First element - the version number.
		int next = version.decodeFrom(buffer, offset);

		// Each part is read only after the one before it is complete. The returned offset shows
		// how far parsing got.
		if (version.done) {
			next = encryptedContentInfo.decodeFrom(buffer, next);

			if (encryptedContentInfo.done) {
				next = skipEndOfContents(buffer, next);
			}
		}

		return next;
	}
}
