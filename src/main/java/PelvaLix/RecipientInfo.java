package PelvaLix;

/**
 * A RecipientInfo, a SEQUENCE (tag 0x30) of version, issuer and serial number, key encryption
 * algorithm and encrypted key. writeTo and decodeContent use the same order, so changing one
 * alone breaks round trips.
 */
class RecipientInfo extends AsnElement {
    VersionElement version = new VersionElement();
    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber();
    KeyEncryptionAlgorithm keyEncryptionAlgorithm = new KeyEncryptionAlgorithm();
    EncryptedKey encryptedKey = new EncryptedKey();

    public RecipientInfo() {
        tag = 0x30;
    }

    @Override
    public void writeTo(BerElement out) throws BerException {
        BerElement elem = new BerElement();
        version.writeTo(elem);
        issuerAndSerialNumber.writeTo(elem);
        keyEncryptionAlgorithm.writeTo(elem);
        encryptedKey.writeTo(elem);
        elem.setTagNumber(tag);
        out.writeChunk(elem.toBytes());
    }

    @Override
    protected int decodeContent(byte[] data, int pos) {
        // Stops at the first child that is not done and returns that child's position.
        pos = version.decodeFrom(data, pos);
        if (!version.done)
            return pos;

        pos = issuerAndSerialNumber.decodeFrom(data, pos);
        if (!this.issuerAndSerialNumber.done)
            return pos;

        pos = keyEncryptionAlgorithm.decodeFrom(data, pos);
        if (!keyEncryptionAlgorithm.done)
            return pos;

        pos = encryptedKey.decodeFrom(data, pos);
        if (!encryptedKey.done)
            return pos;

        return skipEndOfContents(data, pos);
    }

}
