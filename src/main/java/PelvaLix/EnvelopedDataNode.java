package PelvaLix;

/**
 * A SEQUENCE (tag 0x30) of version, encrypted content, content encryption algorithm and
 * attributes. writeTo and decodeContent use the same order, so changing one alone breaks round
 * trips.
 */
class EnvelopedDataNode extends AsnElement {
    VersionElement version = new VersionElement();
    OctetStringNode encryptedContent = new OctetStringNode();
    AlgorithmIdNode contentEncryption = new AlgorithmIdNode();
    SequenceNode attributes = new SequenceNode();

    public EnvelopedDataNode() {
        tag = 0x30;
    }

    @Override
    public void writeTo(BerElement out) throws BerException {
        BerElement elem = new BerElement();
        version.writeTo(elem);
        encryptedContent.writeTo(elem);
        contentEncryption.writeTo(elem);
        attributes.writeTo(elem);
        elem.setTagNumber(tag);
        out.writeChunk(elem.toBytes());
    }

    @Override
    protected int decodeContent(byte[] data, int pos) {
        // Stops at the first child that is not done and returns that child's position.
        pos = version.decodeFrom(data, pos);
        if (!version.done)
            return pos;

        pos = encryptedContent.decodeFrom(data, pos);
        if (!this.encryptedContent.done)
            return pos;

        pos = contentEncryption.decodeFrom(data, pos);
        if (!contentEncryption.done)
            return pos;

        pos = attributes.decodeFrom(data, pos);
        if (!attributes.done)
            return pos;

        return skipEndOfContents(data, pos);
    }

}
