package PelvaLix;

import java.util.Collections;
import java.util.UUID;
import java.util.Vector;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

/**
 * Signs a MIME entity (its header and content) with a detached CMS signature and wraps it in
 * multipart/signed: getHeaders gives the new Content-Type header, getBytes the new body.
 */
class SmimeSigner extends ComponentBase {
    private KeyCertificate signingCert = null;
    private byte[] content = EMPTY_DATA;
    private String headers = "";
    private String hashAlgorithm = "";
    private byte[] signedBytes = EMPTY_DATA;
    private String signedHeaders = "";
    private boolean binarySignature = false;

    SmimeSigner(Object parent, Object key) {
        super(key);
    }

    /**
     * Sets a property ("Name=Value").
     */
    public void setConfig(String setting) throws AS2Exception {
        config(setting);
    }

    public void setSigningCert(KeyCertificate cert) {
        signingCert = cert;
    }

    /**
     * The body of the entity to sign.
     */
    public void setContent(byte[] data) {
        content = data;
    }

    /**
     * The header lines of the entity to sign, each ending with CRLF.
     */
    public void setHeaders(String headerText) {
        headers = headerText;
    }

    /**
     * "SHA1", "MD5", "SHA-224", "SHA-256", "SHA-384" or "SHA-512"; "" signs with SHA1.
     */
    public void setHashAlgorithm(String algorithm) {
        hashAlgorithm = algorithm;
    }

    /**
     * True writes the signature part binary instead of base64.
     */
    public void setBinarySignature(boolean binary) {
        binarySignature = binary;
    }

    public void sign() throws AS2Exception {
        if (signingCert == null || !signingCert.hasPrivateKey()) {
            throw new AS2Exception(741, "No signing certificate with a private key was specified.");
        }

        String digest = Digester.jcaName(Util.isEmpty(hashAlgorithm) ? "SHA1" : hashAlgorithm);
        String micalg = digest.equals("SHA-1") ? "sha1" : digest.toLowerCase();
        String boundary = "----=_Signed_" + UUID.randomUUID();
        GrowableBuffer entity = new GrowableBuffer();
        entity.appendString(headers + "\r\n");
        entity.append(content, 0, content.length);

        byte[] signature = null;
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(EnvelopeDecryptor.PROVIDER)
                .build(digest.replace("-", "") + "with" + signingCert.getPrivateKey().getAlgorithm(),
                       signingCert.getPrivateKey(), signingCert.getCertificate()));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(signingCert.getCertificate())));
            signature = generator.generate(new CMSProcessableByteArray(entity.toByteArray()), false).getEncoded();
        } catch (Exception e) {
            throw new AS2Exception(e, 220, "Unable to sign: " + AS2Exception.describe(e, true));
        }

        GrowableBuffer body = new GrowableBuffer();
        body.appendString("--" + boundary + "\r\n");
        body.append(entity.toByteArray(), 0, entity.size());
        body.appendString("\r\n--" + boundary + "\r\n"
                          + "Content-Type: application/pkcs7-signature; name=smime.p7s\r\n"
                          + "Content-Transfer-Encoding: " + (binarySignature ? "binary" : "base64") + "\r\n"
                          + "Content-Disposition: attachment; filename=smime.p7s\r\n\r\n");
        body.append(binarySignature ? signature : StringBytes.encode(signature, true));
        body.appendString("\r\n--" + boundary + "--\r\n");

        signedBytes = body.toByteArray();
        signedHeaders = "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg="
            + micalg + "; boundary=\"" + boundary + "\"\r\n";
    }

    /**
     * The value of the named header in a Vector of HeaderField (ignoring case); "" when absent.
     */
    static String findHeader(Vector headers, String name) {
        return HeaderList.valueOf(headers, name);
    }

    /**
     * The Content-Type header of the signed message.
     */
    public String getHeaders() {
        return signedHeaders;
    }

    /**
     * The body of the signed message.
     */
    public byte[] getBytes() {
        return signedBytes;
    }
}
