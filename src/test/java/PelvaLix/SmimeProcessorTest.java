/*
 * Tests SmimeProcessor.encode by taking its output apart with BouncyCastle rather than with the
 * program's own reader. The first test decrypts a signed, compressed and encrypted message with
 * the partner's private key, cuts the multipart/signed entity at its boundary, verifies the
 * detached signature with our certificate, checks the MIC and expands the compressed part. The
 * other two tests check the cipher OID chosen for a cipher name and which bytes the MIC digest
 * covers. The static helpers makeKey, mic, text and bytes are also called from
 * OutboundMessageTest.
 */
package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sender's S/MIME encoding: what BouncyCastle reads back from it, and what the MIC covers.
 */
public class SmimeProcessorTest {
    /**
     * Header lines of the inner entity, each ending in CRLF but with no blank separator line, so
     * an expected entity is built as INNER + "\r\n" + PAYLOAD.
     */
    private static final String INNER = "Content-Type: application/edi-x12\r\nContent-Disposition: Attachment; filename=\"po.edi\"\r\n";
    private static final String PAYLOAD = "ISA*00*          *00*\r\nIEA*1*000000001~\r\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A key as createCert makes it: the PFX entry (with the private key) and the public .cer.
     */
    static KeyCertificate[] makeKey(File dir, String name) throws Exception {
        // The .pfx is written under the password "secret", which the returned KeyCertificate and
        // OutboundMessageTest's InboundMessage both use; element 0 holds the private key and
        // element 1 only the certificate read back from the .cer.
        CertificateCreator creator = new CertificateCreator();
        creator.setMode(2);
        creator.setPfxPath(new File(dir, name + ".pfx").getPath());
        creator.setPassword("secret");
        creator.setOption("CertKeyLength=1024");
        creator.generate("CN=" + name, 7);
        // The .cer is written from the certificate that generate just made, so this call has to
        // follow generate.
        creator.writeCertificate(new File(dir, name + ".cer").getPath());
        return new KeyCertificate[] {
                new KeyCertificate(2, new File(dir, name + ".pfx").getPath(), "secret", "*"),
                new KeyCertificate(new File(dir, name + ".cer").getPath()) };
    }

    /**
     * ISO-8859-1 maps each byte 0 to 255 to exactly one char and back, so binary CMS data survives
     * text() and bytes() unchanged and can be searched with indexOf.
     */
    static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Base64 without line breaks, the form getMic is compared in; a SHA-1 digest of 20 bytes gives
     * 28 characters ending in one '='.
     */
    static String mic(String algorithm, byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
    }

    @Test
    public void signedCompressedEncryptedMessageReadsBackWithItsMic() throws Exception {
        KeyCertificate[] ours = makeKey(dir.getRoot(), "ours");
        KeyCertificate[] partner = makeKey(dir.getRoot(), "partner");

        SmimeProcessor smime = new SmimeProcessor(null);
        smime.setSigningCertificate(ours[0]);
        smime.getRecipientCertificates().add(partner[1]);
        smime.setSignatureAlgorithm("sha-256");
        byte[] body = smime.encode(new ByteArrayInputStream(bytes(PAYLOAD)), true, true, true, INNER, false, 4).readAllBytes();

        assertTrue(smime.getHeaderText(), smime.getHeaderText().startsWith("Content-Type: application/pkcs7-mime; smime-type=enveloped-data"));

        // decrypt: a multipart/signed entity
        RecipientInformation recipient = new CMSEnvelopedData(body).getRecipientInfos().getRecipients().iterator().next();
        // Only the partner's certificate was added as a recipient, so the single recipient that
        // next() returns is the partner's.
        String signed = text(recipient.getContent(new JceKeyTransEnvelopedRecipient(partner[0].getPrivateKey()).setProvider(EnvelopeDecryptor.PROVIDER)));
        assertTrue(signed, signed.startsWith("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256;"));
        // The offset 10 is the length of boundary=" and skips it; the boundary ends at the next
        // quote.
        String boundary = signed.substring(signed.indexOf("boundary=\"") + 10, signed.indexOf("\"", signed.indexOf("boundary=\"") + 10));
        // The offset boundary.length() + 4 skips the leading "--", the boundary and its CRLF.
        int start = signed.indexOf("--" + boundary + "\r\n") + boundary.length() + 4;
        // The CRLF before the next delimiter belongs to the delimiter, so the signed part ends
        // before it and the signature is checked over exactly these bytes.
        int end = signed.indexOf("\r\n--" + boundary, start);
        byte[] signedPart = bytes(signed.substring(start, end));
        // The offset boundary.length() + 6 skips "\r\n--", the boundary and its CRLF; the part
        // ends where the closing delimiter begins.
        String signaturePart = signed.substring(end + boundary.length() + 6, signed.indexOf("\r\n--" + boundary + "--"));
        // The MIME decoder accepts the line breaks in the base64 body that follows the part
        // headers.
        byte[] signature = Base64.getMimeDecoder().decode(signaturePart.substring(signaturePart.indexOf("\r\n\r\n") + 4));

        // the detached signature verifies over the signed part, and the MIC is its SHA-256
        SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(signedPart), signature).getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(ours[1].getCertificate())));
        // The MIC must equal the digest of the same bytes the signature covers.
        assertEquals(mic("SHA-256", signedPart), text(smime.getMic()));

        // the signed part is the compressed entity, which holds the inner headers, a blank line and the payload
        String compressed = text(signedPart);
        assertTrue(compressed, compressed.startsWith("Content-Type: application/pkcs7-mime; smime-type=compressed-data"));
        // The bytes after the blank line are read as raw DER, so the compressed entity carries no
        // base64 step here.
        byte[] der = bytes(compressed.substring(compressed.indexOf("\r\n\r\n") + 4));
        assertEquals(INNER + "\r\n" + PAYLOAD, text(new CMSCompressedData(der).getContent(new ZlibExpanderProvider())));
    }

    @Test
    public void tripleDesCbcNameEncryptsWithTripleDes() throws Exception {
        SmimeProcessor smime = new SmimeProcessor(null);
        smime.getRecipientCertificates().add(makeKey(dir.getRoot(), "partner")[1]);
        smime.setEncryptionAlgorithm("3DESCBC");
        byte[] body = smime.encode(new ByteArrayInputStream(bytes(PAYLOAD)), true, false, false, INNER, false, 0).readAllBytes();
        // The asserted OID is the standard identifier for DES-EDE3-CBC.
        assertEquals("1.2.840.113549.3.7", new CMSEnvelopedData(body).getEncryptionAlgOID());
    }

    @Test
    public void micCoversTheInnerEntityUnlessNothingWrapsIt() throws Exception {
        SmimeProcessor smime = new SmimeProcessor(null);

        // compressed only: over the inner entity (the multipart branch's extra blank line is dropped)
        smime.encode(new ByteArrayInputStream(bytes(PAYLOAD)), false, true, false, INNER + "\r\n", false, 1);
        assertEquals(mic("SHA-1", bytes(INNER + "\r\n" + PAYLOAD)), text(smime.getMic()));
        // The compressed-only header text names no transfer encoding.
        assertFalse(smime.getHeaderText().contains("Content-Transfer-Encoding"));

        // nothing: over the payload, which goes out as it is
        byte[] plain = smime.encode(new ByteArrayInputStream(bytes(PAYLOAD)), false, false, false, "", false, 2).readAllBytes();
        // With no wrapping and an empty header, the output is the payload byte for byte.
        assertEquals(PAYLOAD, text(plain));
        assertEquals(mic("MD5", bytes(PAYLOAD)), text(smime.getMic()));

        // no MIC algorithm: no MIC
        smime.encode(new ByteArrayInputStream(bytes(PAYLOAD)), false, true, false, INNER, false, 0);
        // The processor is reused, yet no MIC is left over from the earlier call.
        assertEquals(null, smime.getMic());
    }
}
