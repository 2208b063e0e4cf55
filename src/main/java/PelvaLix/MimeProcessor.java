/*
 * Unwraps a MIME message layer by layer and writes the innermost content to an output stream.
 * processStream reads the input in chunks and pushes them down a chain: writeEnvelope,
 * writeSignature, writeCompressed, writeContent. A decryptor, an outer decompressor, a verifier or
 * an inner decompressor can be inserted into that chain, each built from the header text collected
 * so far and given this processor. The chain shares currentHeader and the per-layer header-done
 * flags. Settings are read while processStream runs, and digest, signer and content-type results
 * come from getters afterwards.
 */
package PelvaLix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class MimeProcessor
    extends ProcessorBase
    implements LayerSink {
    /**
     * When true, envelope and signature layers are also detected from header text. When false,
     * only the encrypted and signaturePresent flags start them; compressed layers are detected
     * either way.
     */
    private boolean smimeMode = false;
    /**
     * 0 turns the content digest off; in initDigest 1 to 6 select SHA-1, MD5, SHA-224, SHA-256,
     * SHA-384 and SHA-512.
     */
    private int hashAlgorithm = 0;
    private boolean compressed = false;
    /**
     * True when the compressed layer is found inside the signature (in writeCompressed), false
     * when it is found outside it (in writeEnvelope). This decides where the decompressor is fed
     * and when it is finished.
     */
    private boolean innerLayer = false;
    private boolean decodeQuotedPrintable = true;
    private boolean encrypted = false;
    /**
     * Set by stripHeader once that layer's header has been consumed; until then the layer's write
     * method buffers bytes into currentHeader and forwards nothing.
     */
    private boolean compressedHeaderDone = false;
    private boolean envelopeHeaderDone = false;
    private boolean signedHeaderDone = false;
    private boolean headerWritten = false;
    private boolean decodeEnabled = true;
    private boolean wrapOutput = false;
    private boolean requireEncryption = false;
    private boolean requireSignature = false;
    private boolean signaturePresent = false;
    private byte[] digest = new byte[0];
    private String compressedContentType = "";
    /**
     * Header text of the layer being parsed; it accumulates across chunks and is cleared when a
     * layer object is created from it.
     */
    private String currentHeader = "";
    private String logFile = "";
    private String encryptedContentType = "";
    private String encryptionAlgorithm = "";
    private String outputDirectory = "";
    private String privateKeyAlias = "";
    private String keyPassword = "";
    private String signerMicAlgorithm = "";
    private String signedContentType = "";
    private OutputStream outputStream = null;
    private KeyCertificate decryptionKey = null;
    private Vector certificates = null;
    private KeyCertificate recipientKey = null;
    private Vector signerList = null;
    private Digester digester = null;
    private EnvelopeDecryptor decryptor = null;
    private Decompressor decompressor = null;
    private SignatureVerifier verifier = null;
    private boolean firstWrite = true;
    private Base64Decoder base64Decoder = null;
    private boolean checkTrust = false;
    private MessageSink listener = null;

    MimeProcessor(MessageSink listener, Object key, OutputStream out) {
        this(listener, key, out, false, false, false);
    }

    MimeProcessor(MessageSink listener, Object key, OutputStream out,
                  boolean smimeMode) {
        this(listener, key, out, smimeMode, false, false);
    }

    MimeProcessor(MessageSink listener, Object key, OutputStream out,
                  boolean smimeMode,
                  boolean requireEncrypt, boolean requireSign) {
        super(key);
        this.listener = listener;
        outputStream = out;
        this.smimeMode = smimeMode;
        requireEncryption = requireEncrypt;
        requireSignature = requireSign;
    }

    /**
     * Returns the encoded digest only when a hash algorithm was set; with 0 the result is empty
     * even if a verifier supplied a digest.
     */
    public byte[] getDigest() {
        return (hashAlgorithm != 0)
            ? StringBytes.encode(digest, false)
            : new byte[0];
    }

    public void setHashAlgorithm(int algorithm) {
        hashAlgorithm = algorithm;
    }

    public void setDecryptionKey(KeyCertificate cert) {
        decryptionKey = cert;
    }

    public void setRecipientKey(KeyCertificate cert) {
        recipientKey = cert;
    }

    public String getCompressedContentType() {
        return compressedContentType;
    }

    /**
     * These accessors return real values only when the output is a MimeOutputStream, either passed
     * in or wrapped by writeContent after setWrapOutput(true); otherwise they return null or an
     * empty string.
     */
    public byte[] getOutputBytes() {
        if (outputStream instanceof MimeOutputStream) {
            return ( (MimeOutputStream) outputStream).getBytes();
        }
        return null;
    }

    public String getOutputFileName() {
        if (outputStream instanceof MimeOutputStream) {
            return ( (MimeOutputStream) outputStream).getFileName();
        }
        return "";
    }

    public String getOutputMimeType() {
        if (outputStream instanceof MimeOutputStream) {
            return ( (MimeOutputStream) outputStream).getMimeType();
        }
        return "";
    }

    public String getOutputEncoding() {
        if (outputStream instanceof MimeOutputStream) {
            return ( (MimeOutputStream) outputStream).getEncoding();
        }
        return "";
    }

    public void setDecodeQuotedPrintable(boolean b) {
        decodeQuotedPrintable = b;
    }

    public void setLogFile(String s) {
        logFile = s;
    }

    public void setOutputDirectory(String s) {
        outputDirectory = s;
    }

    public void setEncrypted(boolean b) {
        encrypted = b;
    }

    public String getEncryptedContentType() {
        return encryptedContentType;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getCurrentHeader() {
        return currentHeader;
    }

    public void setDecodeEnabled(boolean b) {
        decodeEnabled = b;
    }

    public void setWrapOutput(boolean b) {
        wrapOutput = b;
    }

    public void setPrivateKeyAlias(String alias) {
        privateKeyAlias = alias;
    }

    public void setKeyPassword(String password) {
        keyPassword = password;
    }

    public String getSignedContentType() {
        return signedContentType;
    }

    public void setSignaturePresent(boolean b) {
        signaturePresent = b;
    }

    public KeyCertificate getVerifierKey() {
        return (verifier != null) ? verifier.getSignerKey() : null;
    }

    /**
     * A verifier that already exists gets the new list at once; otherwise the list is passed in
     * when the verifier is created.
     */
    public void setCertificates(Vector certs) {
        certificates = certs;
        if (verifier != null) {
            verifier.setCertificates(certificates);
        }
    }

    public String getSignerMicAlgorithm() {
        return signerMicAlgorithm;
    }

    public Vector getSignerList() {
        return signerList;
    }

    public void setCheckTrust(boolean b) {
        checkTrust = b;
    }

    /**
     * Decides whether the outermost layer is encrypted, streams the input through the layer chain,
     * then finishes each layer in chain order and flushes the output.
     */
    public void processStream(String header, InputStream in) {
        currentHeader = header;

        // An envelope is assumed when setEncrypted(true) was called, or in S/MIME mode when the
        // header contains both application/pkcs7-mime and enveloped-data, compared
        // case-insensitively.
        if (encrypted
            || (smimeMode
                && (currentHeader.toLowerCase().indexOf("application/pkcs7-mime")
                    != -1)
                && (currentHeader.toLowerCase().indexOf("enveloped-data") !=
                    -1))) {
            encryptedContentType = currentHeader;
            encrypted = true;

            decryptor = new EnvelopeDecryptor(listener, this, decryptionKey, privateKeyAlias,
                                   keyPassword);
            if(recipientKey != null) decryptor.setRecipientKey(recipientKey);
            // Cleared so the next header is collected from nothing; because encrypted is now set,
            // writeEnvelope strips a header before forwarding data.
            currentHeader = "";
            initDigest();
        } else if (requireEncryption) {
            // Raised before any input is read, so an unencrypted message produces no output.
            throw new AS2Exception(773,
                                   "Encryption was expected, and an unencrypted message was received.");
        }

        int read = 0;
        byte[] chunk = new byte[262144];

        try {
            while ( (read = in.read(chunk)) > 0) {
                if (decryptor != null) {
                    decryptor.write(chunk, 0, read);
                } else {
                    writeEnvelope(chunk, 0, read);
                }

                pollEvents(0);
            }

            // Finishing follows the chain order: the decryptor first, then an outer decompressor
            // because it sits before the verifier, then the verifier, and last an inner
            // decompressor, which sits after it.
            if (decryptor != null) {
                decryptor.finish();
                encryptionAlgorithm = decryptor.getEncryptionAlgorithm();
            }

            if (!innerLayer && (decompressor != null)) {
                decompressor.finish();
            }
            if (verifier != null) {
                verifier.finish();
                signerMicAlgorithm = verifier.getSignerMicAlgorithm();
                signerList = verifier.getSignerList();
                digest = verifier.getDigest();
            }
            if (innerLayer && (decompressor != null)) {
                decompressor.finish();
            }

            // Without a signature, the digest is the one built over content in writeContent; with
            // a signature, the verifier's digest taken above is kept.
            if (!signaturePresent) {
                finishDigest();
            }

            finishProcessing();

            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException fioe) {
                    throw new AS2Exception(304,
                                           "Error writing data (" +
                                           AS2Exception.describe(fioe, true) +
                                           ").");
                }
            }
        } catch (IOException ioe) {
            throw new AS2Exception(ioe);
        }

    }

    /**
     * First link of the chain. While the envelope header is incomplete, the chunk is absorbed into
     * currentHeader and nothing goes on; with decoding disabled, the header passes through
     * unstripped.
     */
    public void writeEnvelope(byte[] data, int offset, int length) {
        if (encrypted &&
            !envelopeHeaderDone) {
            if (decodeEnabled) {
                data = stripHeader(data, offset, length);
                length = data.length;
                offset = 0;

                if (!envelopeHeaderDone) {
                    return;
                }
            }
        }

        // A compressed-data header seen while no verifier exists marks an outer compressed layer,
        // and its decompressor then takes all further envelope data.
        if ( (decompressor == null) &&
            (verifier == null) &&
            (currentHeader.toLowerCase().indexOf("application/pkcs7-mime") !=
             -1)
            && (currentHeader.toLowerCase().indexOf("compressed-data") != -1)) {
            compressedContentType = currentHeader;
            compressed = true;
            innerLayer = false;

            decompressor = new Decompressor(this, currentHeader, innerLayer);
            currentHeader = "";
            initDigest();
        }

        if (!innerLayer && (decompressor != null)) {
            decompressor.write(data, offset, length);
        } else {
            writeSignature(data, offset, length);
        }
    }

    /**
     * Second link: after stripping an outer compressed header, decides once whether a signature
     * layer starts here, then routes data to the verifier or on to writeCompressed.
     */
    public void writeSignature(byte[] data, int offset, int length) {
        if (compressed
            && !innerLayer
            && !compressedHeaderDone) {
            if (decodeEnabled) {
                data = stripHeader(data, offset, length);
                length = data.length;
                offset = 0;

                if (!compressedHeaderDone) {
                    return;
                }
            }
        }

        if (verifier == null) {
            // The caller may preset signaturePresent; in S/MIME mode a multipart/signed or
            // signed-data header also starts verification. The header becomes the signed content
            // type and is then cleared.
            if (signaturePresent
                || (smimeMode
                    && ( (currentHeader.toLowerCase().indexOf("multipart/signed") !=
                          -1)
                        || (currentHeader.toLowerCase().indexOf("signed-data") !=
                            -1)))) {
                signedContentType = currentHeader;
                signaturePresent = true;
                verifier = new SignatureVerifier(listener, this,
                                                certificates,
                                                currentHeader);
                verifier.setCheckTrust(checkTrust);
                currentHeader = "";
            } else if (requireSignature) {
                // Thrown by the first chunk that reaches this point with no verifier, which ends
                // processing.
                throw new AS2Exception(773,
                                       "A signature was expected and not provided.");
            }
        }

        if (verifier != null) {
            verifier.write(data, offset, length);
        } else {
            writeCompressed(data, offset, length);
        }
    }

    /**
     * Third link: strips the signed layer's header, then checks for a compressed layer nested
     * inside the signature.
     */
    public void writeCompressed(byte[] data, int offset, int length) {
        if (signaturePresent && !signedHeaderDone) {
            if (decodeEnabled) {
                data = stripHeader(data, offset, length);
                length = data.length;
                offset = 0;

                if (!signedHeaderDone) {
                    return;
                }
            }
        }

        // Requiring an existing verifier is what tells this inner compressed layer apart from the
        // outer one detected in writeEnvelope.
        if ( (decompressor == null) &&
            (verifier != null) &&
            (currentHeader.toLowerCase().indexOf("application/pkcs7-mime") !=
             -1)
            && (currentHeader.toLowerCase().indexOf("compressed-data") != -1)) {
            compressedContentType = currentHeader;
            compressed = true;
            innerLayer = true;

            decompressor = new Decompressor(this, currentHeader, innerLayer);
            currentHeader = "";
            initDigest();
        }

        if (innerLayer && (decompressor != null)) {
            decompressor.write(data, offset, length);
        } else {
            writeContent(data, offset, length);
        }
    }

    public void writeContent(byte[] data, int offset, int length) {
        // The output of the inner decompressor carries a header. stripHeader's last branch sets
        // compressedHeaderDone for it.
        if (innerLayer && (!compressedHeaderDone)) {
            if (decodeEnabled) {
                data = stripHeader(data, offset, length);
                length = data.length;
                offset = 0;

                if (!compressedHeaderDone) {
                    return;
                }
            }
        }

        // Without a signature, the digest is computed here. It is restarted on the first content
        // chunk, fed the content header plus a blank line, then fed each chunk after
        // StringBytes.convert. This comes before base64 decoding, so the digest covers the
        // transfer-encoded bytes.
        if (!signaturePresent && (hashAlgorithm != 0)) {
            if (!headerWritten) {
                initDigest();
                updateDigest(StringBytes.toBytes(currentHeader +
                                                       "\r\n" + "\r\n"));
                headerWritten = true;
            }

            data = StringBytes.convert(data, offset, length);
            length = data.length;
            offset = 0;
            updateDigestRange(data, 0, length);
        }

        if (firstWrite) {
            // This match is made only once, so a base64 header seen later has no effect.
            if ( (currentHeader.toLowerCase().indexOf("content-transfer-encoding") != -1) &&
                (currentHeader.toLowerCase().indexOf("base64") != -1)) {
                base64Decoder = new Base64Decoder();
            }

            firstWrite = false;
        }

        // Once the decoder exists, every later chunk is decoded, and offset and length are reset
        // to match the decoded array.
        if (base64Decoder != null) {
            data = base64Decoder.decode(data, offset, length);
            length = data.length;
            offset = 0;
        }

        // Wrapping happens once, on the first content write, so the MimeOutputStream sees the
        // content header as it stands at that moment.
        if (wrapOutput) {
            wrapOutput = false;

            outputStream = new MimeOutputStream(outputDirectory,
                                               currentHeader,
                                               decodeQuotedPrintable,
                                               logFile,
                                               outputStream,
                                               listener);
        }

        try {
            outputStream.write(data, offset, length);
        } catch (IOException fioe) {
            throw new AS2Exception(304,
                                   "Error writing data (" +
                                   AS2Exception.describe(fioe, true) + ").");
        }
    }

    public void closeOutput() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException fioe) {
                throw new AS2Exception(304,
                                       "Error writing data (" +
                                       AS2Exception.describe(fioe, true) +
                                       ").");
            }
        }
    }

    /**
     * Replaces the digester with a fresh one for the configured algorithm; codes outside 1 to 6,
     * or 2 when Globals.fipsMode is set, leave any earlier digester in place. Construction
     * failures become error 220.
     */
    private void initDigest() throws AS2Exception {
        try {
            if ( (hashAlgorithm == 2) &&
                !Globals.fipsMode) {
                digester = new Digester("md5");
            }
            if (hashAlgorithm == 1) {
                digester = new Digester("sha1");
            }
            if (hashAlgorithm == 4) {
                digester = new Digester("sha-256");
            }
            if (hashAlgorithm == 5) {
                digester = new Digester("sha-384");
            }
            if (hashAlgorithm == 6) {
                digester = new Digester("sha-512");
            }
            if (hashAlgorithm == 3) {
                digester = new Digester("sha-224");
            }

            if (digester != null) {
                digester.init();
            }
        } catch (Exception e) {
            throw new AS2Exception(220,
                                   "Unknown crypto error: " +
                                   AS2Exception.describe(e));
        }
    }

    private void updateDigest(byte[] data) throws AS2Exception {
        if (digester != null) {
            digester.update(data);
        }
    }

    private void updateDigestRange(byte[] data, int offset, int length) throws
        AS2Exception {
        if (digester != null) {
            digester.updateRange(data, offset, length);
        }
    }

    private void finishDigest() throws AS2Exception {
        if (digester != null) {
            digest = digester.finish();
        }
    }

    // Collects header text until the header separator and returns the bytes that follow it.
    private byte[] stripHeader(byte[] data, int offset, int length) {
        // Earlier partial header text is put in front, so a separator split across two chunks is
        // still found.
        GrowableBuffer temp = new GrowableBuffer();
        temp.appendString(currentHeader);
        temp.append(data,offset,length);

        int index = temp.indexOf(Globals.headerSeparator);
        byte[] remainder = new byte[0];

        // A separator at position 0 (an empty header) is not accepted; the bytes are then kept as
        // header text, as if no separator had been found.
        if (index > 0) {
            currentHeader = temp.substring(0, index);

            remainder = temp.bytesFrom(index + Globals.headerSeparator.length());

            // Only one flag is set per call, checked from the outer layer inward: envelope, outer
            // compressed, signed, and otherwise the inner compressed header.
            if (encrypted &&
                !envelopeHeaderDone) {
                envelopeHeaderDone = true;
            } else if (compressed && !innerLayer && !compressedHeaderDone) {
                compressedHeaderDone = true;
            } else if (signaturePresent && !signedHeaderDone) {
                signedHeaderDone = true;
            } else {
                compressedHeaderDone = true;
            }
        } else {
            // No separator yet: everything so far is kept as header text and an empty array is
            // returned, so the caller forwards nothing.
            currentHeader = temp.asString();
        }

        return remainder;
    }

    // Checks the leading bytes for printable ASCII and common whitespace.
    public static boolean looksLikeText(byte[] bytes, int offset, int length) throws
        AS2Exception {
        // Only the first 5000 bytes from offset are checked. Java bytes are signed, so any byte of
        // 0x80 or above is negative and fails; '!' (0x21) and '{' fail too, while an empty range
        // returns true.
        int chars = 5000;

        if (length < chars) {
            chars = length;
        }

        for (int i = offset; i < offset + chars; i++) {
            if (bytes[i] < '+' && bytes[i] != ' '
                && bytes[i] != '\r' && bytes[i] != '\n' && bytes[i] != '\t'
                || bytes[i] > 'z') {
                return false;
            }
        }

        return true;
    }
}
