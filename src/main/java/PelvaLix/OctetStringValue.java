/*
 * ASN.1 element with tag 4, OCTET STRING, that writes its content bytes through the given
 * BerElement.
 */
package PelvaLix;

class OctetStringValue
    extends AsnElement {
    public OctetStringValue() {
        tag = 4;
    }

    public OctetStringValue(byte[] octets) {
        tag = 4;
        content = octets;
    }

    @Override
    public void writeTo(BerElement os) throws AS2Exception {
        os.writeOctets(content, tag);
    }
}
