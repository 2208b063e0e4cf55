package PelvaLix;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses CMS enveloped data and reports its recipients.
 */
class CmsDecryptor {
	/**
	 * Listener for results.
	 */
	private MessageSink listener = null;

	/**
	 * ASN.1 parse engine we use to read message structure.
	 */
	private ContentDecoder parser = null;

	/**
	 * Data buffer we can't parse yet.
	 */
	private byte[] pending = new byte[0];

	/**
	 * OID name strings to display, according to the OID registry.
	 */
	protected Hashtable oidNames = new Hashtable();

	/**
	 * Creates the instance reporting to the specified listener.
	 * 
	 * @param listener
	 *            A listener for the recipient details and any errors.
	 */
	CmsDecryptor(MessageSink listener) {
		this.listener = listener;
		parser = new ContentDecoder();

		// Maps attribute OIDs to the short names used in the issuer string; unmapped OIDs stay
		// dotted.
		MapUtil.put(oidNames, "1.2.840.113549.1.9.1", "E");
		MapUtil.put(oidNames, "2.5.4.3", "CN");
		MapUtil.put(oidNames, "2.5.4.6", "C");
		MapUtil.put(oidNames, "2.5.4.7", "L");
		MapUtil.put(oidNames, "2.5.4.8", "S");
		MapUtil.put(oidNames, "2.5.4.9", "STREET");
		MapUtil.put(oidNames, "2.5.4.10", "O");
		MapUtil.put(oidNames, "2.5.4.11", "OU");
		MapUtil.put(oidNames, "2.5.4.12", "T");
		MapUtil.put(oidNames, "2.5.4.17", "PostalCode");
	}

	/**
	 * Reads the enveloped data from the stream and reports its recipients.
	 * 
	 * @param fn
	 *            Filename.
	 * @param in
	 *            Open data stream.
	 */
	public void decryptStream(String fn, InputStream in) {
		Base64Decoder base64 = null;
		byte[] data = new byte[4096];
		int len;
		boolean first = true;

		// If the stream ends before the recipient list is complete, the method returns without
		// reporting anything.
		try {
			// Stream out the input file.
			while ((len = in.read(data)) > 0) {
				if (first) {
					// The first block decides whether the input is converted
					// before parsing.
					base64 = MimeProcessor.looksLikeText(data, 0, len) ? new Base64Decoder()
							: null;
					first = false;
				}

				byte[] chunk = data;
				if (base64 != null) {
					chunk = base64.decode(data, 0, len);
					len = chunk.length;
				}

				// Buffer out the input to the parser.
				parseBuffered(chunk, 0, len);

				// Done?
				if (parser.explicitContent.content instanceof EnvelopedData) {
					// Reading stops as soon as the recipient list is complete; the rest of the
					// stream is never read.
					if (((EnvelopedData) parser.explicitContent.content).recipientInfos.done) {
						// Deliver to the listener.
						reportRecipients();

						return;
					}
				}
			}
		} catch (IOException e) {
			// Read failures reach the caller as an unchecked BerException.
			throw new BerException(e);
		}
	}

	/**
	 * Notifies the listener of the message recipients.
	 */
	private void reportRecipients() {
		try {
			EnvelopedData enc = (EnvelopedData) parser.explicitContent.content;

			// Verify the content type.
			if (!enc.encryptedContentInfo.contentType.oid.equals("1.2.840.113549.1.7.1")) {
				// 1.2.840.113549.1.7.1 is the PKCS#7 data content type; no other content type is
				// accepted.
				throw new BerException(193,
						"Unrecognized encrypted content type.");
			}

			if (enc.recipientInfos.size() == 0) {
				throw new BerException(192, "No RecipientInfos specified!");
			}

			byte[] serialBytes;
			String serialNumber;
			Vector names;
			String certName;
			String attrName;
			String attrValue;
			AttributeTypeValue atv;

			// Report the issuer name and serial number of each recipient.
			for (int i = 0; i < enc.recipientInfos.size(); i++) {
				serialBytes = ((RecipientInfo) enc.recipientInfos.get(i)).issuerAndSerialNumber.serialNumber.content;
				// Signum 1 reads the serial bytes as unsigned. For example, {0x80} gives "80", not
				// a negative value; leading zero bytes drop out.
				serialNumber = new BigInteger(1, serialBytes).toString(16);
				names = ((RecipientInfo) enc.recipientInfos
						.get(i)).issuerAndSerialNumber.issuer.rdnSequence.items;
				certName = "";

				for (int z = 0; z < names.size(); z++) {
					for (int d = 0; d < ((RdnSet) names.get(z)).items.size(); d++) {
						atv = ((AttributeTypeValue) ((RdnSet) names.get(z)).items
								.get(d));
						attrName = atv.type.oid;

						// BMPString values are UTF-16BE.
						if (atv.value.tag == 0x1E) {
							attrValue = StringBytes.toText(atv.value.content,
									"UTF-16BE");
						} else {
							attrValue = StringBytes.toText(atv.value.content);
						}

						// Map a name.
						if (MapUtil.get(oidNames, attrName) != null) {
							attrName = (String) MapUtil.get(oidNames, attrName);
						}

						// Each attribute is put in front, joined by CRLF, so the issuer reads in
						// reverse order. For example, C=US then CN=Test gives "CN=Test\r\nC=US".
						certName = attrName
								+ "="
								+ attrValue
								+ (certName.length() > 0 ? ("\r\n" + certName) : "");
					}
				}

				// Pass the recipient details to the listener.
				listener.recordEntry(certName, serialNumber,
						enc.encryptedContentInfo.encryptionAlgorithm.algorithm.oid);
			}
		} catch (Exception e) {
			// Every failure, including errors 193 and 192 above, reaches the caller as
			// MessageException 192.
			throw new MessageException(192, "Unable to decrypt message: "
					+ BerException.describe(e));
		}
	}

	/**
	 * Outputs a block of input data to the parse engine, buffering the data
	 * it could not yet handle.
	 * 
	 * @param buffer
	 *            Buffer to parse.
	 * @param offset
	 *            Offset to start on.
	 * @param len
	 *            Number of bytes to process.
	 * @return Number of bytes processed.
	 */
	private int parseBuffered(byte[] buffer, int offset, int len) {
		// Take data off the old buffer and add in whatever we can.
		byte[] inData = new byte[pending.length + len];
		// Leftover bytes go first, so an element split across reads is decoded whole.
		System.arraycopy(pending, 0, inData, 0, pending.length);
		System.arraycopy(buffer, offset, inData, pending.length, len);
		// decode returns the offset it reached; bytes past it are kept for the next call.
		int read = parser.decode(inData, 0);

		// Buffer what we couldn't process.
		pending = new byte[inData.length - read];
		System.arraycopy(inData, read, pending, 0, inData.length - read);

		// Indicate what was processed.
		return read;
	}
}
