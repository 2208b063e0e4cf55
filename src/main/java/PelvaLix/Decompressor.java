package PelvaLix;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;

/**
 * The compression layer (CMS compressed data, RFC 3274): collects the compressed data (binary, or
 * base64 when the header or the data says so), expands it and passes the MIME entity inside to
 * the sink: to writeContent for compression inside the signature, to writeSignature for
 * compression outside it. Failures are CodedExceptions.
 */
class Decompressor {
    private LayerSink sink = null;
    private String header = "";
    private boolean inner = false;
    private ByteList input = new ByteList();

    Decompressor(LayerSink sink, String header, boolean inner) {
        this.sink = sink;
        this.header = header;
        this.inner = inner;
    }

    public void write(byte[] data, int offset, int length) {
        input.appendRange(data, offset, length);
    }

    public void finish() throws AS2Exception {
        byte[] data = input.toByteArray();
        String encoding = Util.findHeader(header, "Content-Transfer-Encoding");

        if (encoding.equalsIgnoreCase("base64")
            || (data.length > 0 && MimeProcessor.looksLikeText(data, 0, data.length))) {
            data = new Base64Decoder().decode(data, 0, data.length);
        }

        byte[] content = null;

        try {
            content = new CMSCompressedData(data).getContent(new ZlibExpanderProvider());
        } catch (Exception e) {
            throw new CodedException(e, EnvelopeDecryptor.isTruncated(data, e) ? 447 : 196,
                                     "Unable to decompress message: " + AS2Exception.describe(e, true));
        }

        if (inner) {
            sink.writeContent(content, 0, content.length);
        } else {
            sink.writeSignature(content, 0, content.length);
        }
    }
}
