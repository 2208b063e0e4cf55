package PelvaLix;

/**
 * ASN.1 OCTET STRING; 4 is its universal tag.
 */
class OctetStringValue
    extends AsnElement {
    public OctetStringValue() {
        tagNumber = 4;
    }

    public OctetStringValue(byte[] octets) {
        tagNumber = 4;
        value = octets;
    }

    @Override
    public void writeTo(BerElement os) throws AS2Exception {
        os.writeOctets(value, tagNumber);
    }
}
