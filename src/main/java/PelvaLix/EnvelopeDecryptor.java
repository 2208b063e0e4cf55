package PelvaLix;

import java.io.EOFException;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The envelope layer: collects the CMS enveloped data (binary, or base64 when it looks like
 * text), reports each recipient to the message sink, decrypts the content with the private key of
 * the key certificate, and passes the decrypted MIME entity to the sink's writeEnvelope. Failures
 * are MessageExceptions; 447 means the data was cut short.
 */
class EnvelopeDecryptor {
    static final Provider PROVIDER = new BouncyCastleProvider();

    private MessageSink listener = null;
    private LayerSink sink = null;
    private KeyCertificate key = null;
    private ByteList input = new ByteList();
    private String encryptionAlgorithm = "";

    /**
     * The key certificate already holds its unlocked private key, so the alias and password of
     * the store it came from are not needed here.
     */
    EnvelopeDecryptor(MessageSink listener, LayerSink sink, KeyCertificate key,
                      String alias, String password) {
        this.listener = listener;
        this.sink = sink;
        this.key = key;
    }

    /**
     * Decrypts with this certificate instead of the one given to the constructor.
     */
    public void setRecipientKey(KeyCertificate cert) {
        key = cert;
    }

    /**
     * The OID of the content encryption algorithm, once finish has run.
     */
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void write(byte[] data, int offset, int length) {
        input.appendRange(data, offset, length);
    }

    public void finish() throws AS2Exception {
        byte[] data = input.toByteArray();

        if (data.length > 0 && MimeProcessor.looksLikeText(data, 0, data.length)) {
            data = new Base64Decoder().decode(data, 0, data.length);
        }

        byte[] content = null;

        try {
            CMSEnvelopedData envelope = new CMSEnvelopedData(data);
            encryptionAlgorithm = envelope.getEncryptionAlgOID();

            for (RecipientInformation recipient : envelope.getRecipientInfos().getRecipients()) {
                RecipientId id = recipient.getRID();
                if (listener != null && id instanceof KeyTransRecipientId) {
                    KeyTransRecipientId keyTransId = (KeyTransRecipientId) id;
                    listener.recordEntry(issuerText(keyTransId.getIssuer().getRDNs()),
                                        keyTransId.getSerialNumber().toString(16),
                                        encryptionAlgorithm);
                }
            }

            if (key == null || !key.hasPrivateKey()) {
                throw new MessageException(192,
                                           "Unable to decrypt message: no decryption certificate was specified.");
            }

            RecipientInformation recipient = envelope.getRecipientInfos().get(
                new JceKeyTransRecipientId(key.getCertificate()));
            if (recipient == null) {
                throw new MessageException(192,
                                           "Unable to decrypt message: it was not encrypted for the certificate "
                                           + key.getSubject() + ".");
            }

            content = recipient.getContent(
                new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(PROVIDER));
        } catch (MessageException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageException(e, isTruncated(data, e) ? 447 : 192,
                                       "Unable to decrypt message: " + AS2Exception.describe(e, true));
        }

        sink.writeEnvelope(content, 0, content.length);
    }

    /**
     * The issuer as "CN=Test\r\nC=US": one attribute per line, last RDN first.
     */
    private static String issuerText(RDN[] rdns) {
        StringBuffer text = new StringBuffer();

        for (int i = rdns.length - 1; i >= 0; i--) {
            AttributeTypeAndValue[] values = rdns[i].getTypesAndValues();
            for (int j = 0; j < values.length; j++) {
                String name = KeyCertificate.NAME_STYLE.oidToDisplayName(values[j].getType());
                ASN1Encodable value = values[j].getValue();

                if (text.length() > 0) {
                    text.append("\r\n");
                }
                text.append(name != null ? name : values[j].getType().getId());
                text.append('=');
                text.append(value instanceof ASN1String
                            ? ( (ASN1String) value).getString()
                            : IETFUtils.valueToString(value));
            }
        }

        return text.toString();
    }

    /**
     * True when the DER data is shorter than its outer length says, or parsing ran into its end.
     */
    static boolean isTruncated(byte[] data, Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof EOFException) {
                return true;
            }
        }

        if (data.length < 2) {
            return true;
        }

        int first = data[1] & 0xff;
        long length = first;
        int start = 2;

        if (first == 0x80) {
            // Indefinite length: only the parser can tell.
            return false;
        } else if (first > 0x80) {
            int count = first & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                if (start + i >= data.length) {
                    return true;
                }
                length = (length << 8) | (data[start + i] & 0xff);
            }
            start += count;
        }

        return data.length < start + length;
    }
}
