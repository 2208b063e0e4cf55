package PelvaLix;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * An X.509 certificate with an optional private key, loaded from a CertificateStore (store types
 * 2 = PFX file, 3 = PFX data, 8 = certificate file, 9 = certificate text).
 */
public class KeyCertificate {
    /**
     * Distinguished names as the connector writes them: "CN=a, O=b, OU=c, L=d, S=e, C=f, E=g".
     * "S" is the state (ST), "E" the email address. As in RFC 4514 the text lists the attributes
     * in the reverse of their encoded order, so CN comes last in the certificate.
     */
    static final X500NameStyle NAME_STYLE = new BCStyle() {
        {
            defaultSymbols.put(ST, "S");
            defaultLookUp.put("s", ST);
        }

        @Override
        public RDN[] fromString(String dirName) {
            RDN[] rdns = super.fromString(dirName);
            Collections.reverse(Arrays.asList(rdns));
            return rdns;
        }

        @Override
        public String toString(X500Name name) {
            RDN[] rdns = name.getRDNs();
            StringBuilder text = new StringBuilder();
            for (int i = rdns.length - 1; i >= 0; i--) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                IETFUtils.appendRDN(text, rdns[i], defaultSymbols);
            }
            return text.toString();
        }
    };

    private X509Certificate certificate = null;
    private PrivateKey privateKey = null;

    public KeyCertificate(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * The entry of the store with the given subject ("*" = the first entry with a private key).
     */
    public KeyCertificate(int storeType, String store, String password, String subject) {
        this(new CertificateStore(storeType, store, password).findCertificate(subject));
    }

    /**
     * A certificate file (PEM or DER).
     */
    public KeyCertificate(String certFile) {
        this(8, certFile, null, "*");
    }

    /**
     * Certificate data (PEM or base64 text, or DER).
     */
    public KeyCertificate(byte[] certData) {
        this(9, new String(certData, StandardCharsets.ISO_8859_1), null, "*");
    }

    private KeyCertificate(KeyCertificate other) {
        this(other.certificate, other.privateKey);
    }

    public boolean hasPrivateKey() {
        return privateKey != null;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The DER encoding of the certificate.
     */
    public byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new ConnectorRuntimeException(e, 273, AS2Exception.describe(e));
        }
    }

    public String getSubject() {
        return X500Name.getInstance(NAME_STYLE, certificate.getSubjectX500Principal().getEncoded()).toString();
    }

    public String getIssuer() {
        return X500Name.getInstance(NAME_STYLE, certificate.getIssuerX500Principal().getEncoded()).toString();
    }

    /**
     * True when the subject names the same attributes and values as the certificate's subject, in
     * any order, ignoring case and extra spaces.
     */
    public boolean isSubject(String subject) {
        try {
            return parseName(subject).equals(X500Name.getInstance(NAME_STYLE, certificate.getSubjectX500Principal().getEncoded()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Reads a distinguished name written as the connector writes them (see NAME_STYLE).
     */
    static X500Name parseName(String name) {
        return new X500Name(NAME_STYLE, name);
    }
}
