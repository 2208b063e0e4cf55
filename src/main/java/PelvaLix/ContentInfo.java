/*
 * Encodes and decodes a BER SEQUENCE (tag 0x30) holding an object identifier followed by content
 * under explicit context tag [0] (0xa0).
 */
package PelvaLix;

class ContentInfo extends AsnElement {
    ObjectIdentifier contentType = new ObjectIdentifier();
    ExplicitContent explicitContent = new ExplicitContent(0xa0);

    public ContentInfo() {
        tag = 0x30;
    }

    /**
     * The two children are encoded into a scratch element first, so the SEQUENCE tag wraps their
     * combined bytes.
     */
    @Override
    public void writeTo(BerElement out) throws BerException {
        BerElement elem = new BerElement();
        contentType.writeTo(elem);
        explicitContent.writeTo(elem);
        elem.setTagNumber(tag);
        out.writeChunk(elem.toBytes());
    }

    /**
     * Stops at the position reached when either child is incomplete; any other content type throws
     * BerException 224.
     */
    @Override
    protected int decodeContent(byte[] data, int pos) {
        pos = contentType.decodeFrom(data, pos);
        if (!contentType.done)
            return pos;

        // PKCS#9 x509Certificate certificate type
        if (contentType.oid.equals("1.2.840.113549.1.9.22.1")) {
            pos = this.explicitContent.decodeExplicit(data, pos, new ContentFactory());
            if (!this.explicitContent.done)
                return pos;
        } else {
            throw new BerException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
        }

        return skipEndOfContents(data, pos);
    }

}
