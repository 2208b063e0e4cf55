package PelvaLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Vector;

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
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MimeProcessor unwrapping messages that BouncyCastle builds the way AS2 senders do (compress,
 * then sign, then encrypt), set up as As2Receiver sets it up.
 */
public class MimeProcessorTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static KeyCertificate sender;
    static KeyCertificate receiver;
    static KeyCertificate stranger;

    static final byte[] PAYLOAD = "ISA*00*          *00*~GS*PO~ST*850*0001~SE*2*0001~\r\n".getBytes();
    static final String CONTENT_HEADER = "Content-Type: application/edi-x12\r\n"
        + "Content-Disposition: attachment; filename=\"order.edi\"\r\n";
    static final String ENVELOPED = "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n";

    /** A key pair made with the program's own certificate creator, loaded as the engine loads it. */
    static KeyCertificate key(String name) throws Exception {
        CertificateCreator creator = new CertificateCreator();
        creator.setPfxPath(new File(dir.getRoot(), name + ".pfx").getPath());
        creator.setPassword("pw");
        creator.generate("CN=" + name + ", O=Test, C=DE", 7);
        return new KeyCertificate(2, new File(dir.getRoot(), name + ".pfx").getPath(), "pw", "*");
    }

    @BeforeClass
    public static void keys() throws Exception {
        sender = key("sender");
        receiver = key("receiver");
        stranger = key("stranger");
    }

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
        byte[] signature = generator.generate(new CMSProcessableByteArray(entity), false).getEncoded();
        ByteList body = new ByteList();
        body.append(StringBytes.toBytes("--b1\r\n"));
        body.append(entity);
        body.append(StringBytes.toBytes("\r\n--b1\r\nContent-Type: application/pkcs7-signature\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\n"
            + Base64.getMimeEncoder().encodeToString(signature) + "\r\n--b1--\r\n"));
        return concat("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; "
                      + "micalg=sha-256; boundary=\"b1\"\r\n", body.toByteArray());
    }

    static byte[] encrypted(byte[] entity, KeyCertificate to) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(to.getCertificate()));
        return generator.generate(new CMSProcessableByteArray(entity),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
    }

    static final MessageSink SINK = new MessageSink() {
        public void reportError(int err, String info) {
        }

        public void recordEntry(String issuer, String serial, String algorithm) {
        }

        public void reportWarning(String warnId, String info) {
        }
    };

    /** As As2Receiver.setupEncoder: S/MIME mode, output wrapped into a file of the folder. */
    static MimeProcessor receiverProcessor(File folder, int micAlgorithm) {
        MimeProcessor processor = new MimeProcessor(SINK, null, null, true, false, false);
        processor.setWrapOutput(true);
        processor.setHashAlgorithm(micAlgorithm);
        processor.setDecryptionKey(receiver);
        Vector trusted = new Vector();
        trusted.add(new KeyCertificate(sender.getCertificate(), null));
        processor.setCertificates(trusted);
        processor.setContentName(folder.getPath());
        return processor;
    }

    static String mic(String algorithm, byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
    }

    @Test
    public void unwrapsSignedEncryptedCompressed() throws Exception {
        byte[] inner = compressed(concat(CONTENT_HEADER, PAYLOAD));
        File folder = dir.newFolder();
        MimeProcessor processor = receiverProcessor(folder, 4);

        processor.processStream(ENVELOPED, new ByteArrayInputStream(encrypted(signed(inner, sender), receiver)));
        processor.closeOutput();

        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(folder, "order.edi").toPath()));
        assertEquals(new File(folder, "order.edi").getPath(), processor.getOutputFileName());
        assertEquals(mic("SHA-256", inner), StringBytes.toText(processor.getDigest()));
        assertEquals("sha-256", processor.getSignerInfo());
        assertEquals("3DES", AlgorithmOid.nameFor(processor.getDecryptionInfo()));
        assertTrue(processor.getOuterContentType().indexOf("compressed-data") != -1);
        assertEquals(sender.getCertificate(), processor.getVerifierKey().getCertificate());
    }

    /** Unsigned data: the MIC is taken over the decrypted entity, header and body, with SHA-1. */
    @Test
    public void unsignedMicCoversTheDecryptedEntity() throws Exception {
        byte[] entity = concat(CONTENT_HEADER, PAYLOAD);
        MimeProcessor processor = new MimeProcessor(SINK, null, new ByteArrayOutputStream(), true);
        processor.setHashAlgorithm(1);
        processor.setDecryptionKey(receiver);
        processor.setWrapOutput(true);

        processor.processStream(ENVELOPED, new ByteArrayInputStream(encrypted(entity, receiver)));

        assertEquals(mic("SHA-1", entity), StringBytes.toText(processor.getDigest()));
    }

    static int failureCode(byte[] message, Class expected) {
        try {
            receiverProcessor(new File(dir.getRoot(), "unused"), 4)
                .processStream(ENVELOPED, new ByteArrayInputStream(message));
        } catch (AS2Exception e) {
            assertEquals(expected, e.getClass());
            return e.getCode();
        }
        fail("no failure");
        return 0;
    }

    @Test
    public void tamperedContentFailsIntegrity() throws Exception {
        byte[] message = signed(concat(CONTENT_HEADER, PAYLOAD), sender);
        String text = StringBytes.toText(message).replace("ST*850", "ST*855");
        assertEquals(202, failureCode(encrypted(StringBytes.toBytes(text), receiver),
                                      SignatureVerificationException.class));
    }

    @Test
    public void untrustedSignerFailsAuthentication() throws Exception {
        byte[] message = signed(concat(CONTENT_HEADER, PAYLOAD), stranger);
        assertEquals(201, failureCode(encrypted(message, receiver), SignatureVerificationException.class));
    }

    @Test
    public void decryptionFailures() throws Exception {
        byte[] message = encrypted(concat(CONTENT_HEADER, PAYLOAD), stranger);
        assertEquals(192, failureCode(message, MessageException.class));
        byte[] cut = StringBytes.copyRange(message, 0, message.length / 2);
        assertEquals(447, failureCode(cut, MessageException.class));
    }

    @Test
    public void brokenCompressionIsCodedException() throws Exception {
        byte[] inner = compressed(concat(CONTENT_HEADER, PAYLOAD));
        inner[inner.length - 5] ^= 0x55;
        failureCode(encrypted(signed(inner, sender), receiver), CodedException.class);
    }
}
