package PelvaLix;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * The signature layer. It collects a multipart/signed body (detached signature; the boundary
 * comes from the header) or CMS signed data with the content inside (application/pkcs7-mime;
 * smime-type=signed-data), verifies the signature, and passes the signed MIME entity, with its
 * own header, to the sink's writeCompressed. The MIC is the digest of that entity with the
 * signer's digest algorithm.
 *
 * The signer must be one of the given certificates. With none given, the certificate carried in
 * the signature is used, and getSignerKey stays null because the signer is not authenticated;
 * with setCheckTrust(true) that case fails instead. Failures are SignatureVerificationExceptions:
 * 201 the signer is not authenticated, 447 data is missing, 202 the content or signature does not
 * verify.
 */
class SignatureVerifier {
    private LayerSink sink = null;
    private Vector certificates = null;
    private String header = "";
    private boolean checkTrust = false;
    private ByteList input = new ByteList();
    private byte[] digest = new byte[0];
    private String signerMicAlgorithm = "";
    private Vector signerList = new Vector();
    private KeyCertificate signerKey = null;

    /**
     * The verifier reports through its exceptions, so it keeps no listener.
     */
    SignatureVerifier(MessageSink listener, LayerSink sink, Vector certificates, String header) {
        this.sink = sink;
        this.certificates = certificates;
        this.header = header;
    }

    public void setCheckTrust(boolean b) {
        checkTrust = b;
    }

    public void setCertificates(Vector certificates) {
        this.certificates = certificates;
    }

    /**
     * The MIC algorithm of the signer ("sha1", "md5", "sha-256" ...).
     */
    public String getSignerMicAlgorithm() {
        return signerMicAlgorithm;
    }

    /**
     * The certificates of the signers, as KeyCertificates.
     */
    public Vector getSignerList() {
        return signerList;
    }

    /**
     * The raw MIC of the signed entity.
     */
    public byte[] getDigest() {
        return digest;
    }

    /**
     * The given certificate that verified the signature, or null.
     */
    public KeyCertificate getSignerKey() {
        return signerKey;
    }

    public void write(byte[] data, int offset, int length) {
        input.appendRange(data, offset, length);
    }

    public void finish() throws AS2Exception {
        byte[] data = input.toByteArray();
        byte[] content = null;
        CMSSignedData signedData = null;

        try {
            String contentType = Util.findHeader(header, "Content-Type");
            if (contentType.length() == 0) {
                contentType = header;
            }

            if (contentType.toLowerCase().indexOf("multipart/signed") != -1) {
                String boundary = HeaderParam.findValue(HeaderParam.parseList(contentType), "boundary");
                EngineState parts = new EngineState();
                parts.start(data, boundary);
                content = parts.nextPart();
                byte[] signature = parts.nextPart();
                if (signature == null) {
                    throw new SignatureVerificationException(447, "The signed message is missing a part.");
                }
                signedData = new CMSSignedData(new CMSProcessableByteArray(content),
                                               SessionBase.toPart(signature).getData());
            } else {
                if (data.length > 0 && MimeProcessor.looksLikeText(data, 0, data.length)) {
                    data = new Base64Decoder().decode(data, 0, data.length);
                }
                signedData = new CMSSignedData(data);
                if (signedData.getSignedContent() == null) {
                    throw new SignatureVerificationException(447, "The signed data holds no content.");
                }
                content = (byte[]) signedData.getSignedContent().getContent();
            }
        } catch (SignatureVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureVerificationException(e, EnvelopeDecryptor.isTruncated(data, e) ? 447 : 202,
                                                     "Unable to read the signature: " + AS2Exception.describe(e, true));
        }

        Iterator signers = signedData.getSignerInfos().getSigners().iterator();
        if (!signers.hasNext()) {
            throw new SignatureVerificationException(447, "The signature holds no signer.");
        }

        while (signers.hasNext()) {
            verifySigner(signedData, (SignerInformation) signers.next(), content);
        }

        sink.writeCompressed(content, 0, content.length);
    }

    private void verifySigner(CMSSignedData signedData, SignerInformation signer, byte[] content) {
        KeyCertificate cert = null;
        boolean trustedGiven = false;

        try {
            if (certificates != null) {
                for (int i = 0; i < certificates.size() && cert == null; i++) {
                    KeyCertificate candidate = (KeyCertificate) certificates.elementAt(i);
                    if (candidate != null) {
                        trustedGiven = true;
                        if (signer.getSID().match(new JcaX509CertificateHolder(candidate.getCertificate()))) {
                            cert = candidate;
                        }
                    }
                }
            }

            if (cert != null) {
                signerKey = cert;
            } else if (trustedGiven || checkTrust) {
                throw new SignatureVerificationException(201,
                                                         "The message was not signed with a trusted certificate.");
            } else {
                Collection matches = signedData.getCertificates().getMatches(signer.getSID());
                if (matches.isEmpty()) {
                    throw new SignatureVerificationException(201,
                                                             "The signature carries no certificate of its signer.");
                }
                cert = new KeyCertificate(new JcaX509CertificateConverter().setProvider(EnvelopeDecryptor.PROVIDER)
                                          .getCertificate((X509CertificateHolder) matches.iterator().next()), null);
            }

            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(EnvelopeDecryptor.PROVIDER)
                               .build(cert.getCertificate()))) {
                throw new SignatureVerificationException(202, "The signature does not match the content.");
            }

            String name = AlgorithmOid.nameFor(signer.getDigestAlgOID());
            digest = MessageDigest.getInstance(Digester.jcaName(name)).digest(content);
            signerMicAlgorithm = name.toLowerCase().startsWith("sha") && !name.equalsIgnoreCase("sha1")
                ? "sha-" + name.substring(3).toLowerCase()
                : name.toLowerCase();
        } catch (SignatureVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureVerificationException(e, 202,
                                                     "The signature does not match the content: " + AS2Exception.describe(e, true));
        }

        signerList.addElement(cert);
    }
}
