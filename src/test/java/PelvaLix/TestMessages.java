/*
 * Builds fixtures for the receiving tests without the program's sending code. Three keys are
 * created once, when the class loads, in a temporary folder. compressed, signed and encrypted each
 * wrap an entity with BouncyCastle and return bytes that the next one can take, so a caller nests
 * them as encrypted(signed(compressed(entity)), key). compressed and signed return MIME headers, a
 * blank line and a body, whereas encrypted returns bare CMS bytes; ENVELOPED holds a Content-Type
 * value for such a body. mic gives expected MIC values, and SINK discards every report it is
 * given.
 */
package PelvaLix;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;

/**
 * Keys, and AS2 messages that BouncyCastle builds the way AS2 senders do (compress, then sign,
 * then encrypt), for the receiving tests.
 */
class TestMessages {
    static final File KEYS;
    static final KeyCertificate sender;
    static final KeyCertificate receiver;
    static final KeyCertificate stranger;

    static {
        // Any failure is rethrown as ExceptionInInitializerError, so the class fails to load and
        // every test that uses it errors instead of running with null keys.
        try {
            KEYS = Files.createTempDirectory("as2keys").toFile();
            sender = key("sender");
            receiver = key("receiver");
            stranger = key("stranger");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * getBytes() uses the platform charset, but the payload is plain ASCII, so the bytes are the
     * same on any platform.
     */
    static final byte[] PAYLOAD = "ISA*00*          *00*~GS*PO~ST*850*0001~SE*2*0001~\r\n".getBytes();
    static final String CONTENT_HEADER = "Content-Type: application/edi-x12\r\n"
        + "Content-Disposition: attachment; filename=\"order.edi\"\r\n";
    static final String ENVELOPED = "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";

    /** A key pair made with the program's own certificate creator, loaded as the engine loads it. */
    static KeyCertificate key(String name) throws Exception {
        CertificateCreator creator = new CertificateCreator();
        creator.setPfxPath(pfx(name));
        creator.setPassword("pw");
        creator.generate("CN=" + name + ", O=Test, C=DE", 7);
        // The key is loaded back from the .pfx with "pw", the same password it was written with.
        return new KeyCertificate(2, pfx(name), "pw", "*");
    }

    static String pfx(String name) {
        return new File(KEYS, name + ".pfx").getPath();
    }

    /**
     * Each header line must already end in CRLF; the added CRLF forms the blank line, so
     * "Content-Type: x\r\n" becomes "Content-Type: x\r\n\r\n" followed by the body.
     */
    static byte[] concat(String header, byte[] body) {
        ByteList list = new ByteList();
        list.append(StringBytes.toBytes(header + "\r\n"));
        list.append(body);
        return list.toByteArray();
    }

    static byte[] compressed(byte[] entity) throws Exception {
        byte[] data = new CMSCompressedDataGenerator().generate(new CMSProcessableByteArray(entity),
                                                                new ZlibCompressor()).getEncoded();
        return concat("Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=smime.p7z\r\n"
                      + "Content-Transfer-Encoding: binary\r\n", data);
    }

    /** multipart/signed over entity, with a detached base64 signature made by key. */
    static byte[] signed(byte[] entity, KeyCertificate key) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
            key.getPrivateKey(), key.getCertificate()));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(key.getCertificate())));
        // The false argument makes the signature detached: it holds no content, and the entity
        // appears in clear inside the multipart.
        byte[] signature = generator.generate(new CMSProcessableByteArray(entity), false).getEncoded();
        ByteList body = new ByteList();
        body.append(StringBytes.toBytes("--b1\r\n"));
        // The CRLF that follows belongs to the next delimiter, so the signed bytes are exactly
        // entity, matching what the signature was computed over.
        body.append(entity);
        body.append(StringBytes.toBytes("\r\n--b1\r\nContent-Type: application/pkcs7-signature\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\n"
            + Base64.getMimeEncoder().encodeToString(signature) + "\r\n--b1--\r\n"));
        // The boundary is fixed as "b1", which works only while the entity has no line starting
        // with "--b1".
        return concat("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; "
                      + "micalg=sha-256; boundary=\"b1\"\r\n", body.toByteArray());
    }

    static byte[] encrypted(byte[] entity, KeyCertificate to) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(to.getCertificate()));
        return generator.generate(new CMSProcessableByteArray(entity),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
    }

    /**
     * The same Base64 digest form as SmimeProcessorTest.mic.
     */
    static String mic(String algorithm, byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
    }

    static final MessageSink SINK = new MessageSink() {
        public void reportError(int err, String info) {
        }

        public void recordEntry(String issuer, String serial, String algorithm) {
        }

        public void reportWarning(String warnId, String info) {
        }
    };
}
