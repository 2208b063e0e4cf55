package PelvaLix;

import static PelvaLix.TestMessages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MimeProcessor unwrapping messages that BouncyCastle builds, set up as As2Receiver sets it up.
 */
public class MimeProcessorTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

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

    static void process(MimeProcessor processor, byte[] message) {
        processor.processStream("Content-Type: " + ENVELOPED + "\r\n", new ByteArrayInputStream(message));
    }

    @Test
    public void unwrapsSignedEncryptedCompressed() throws Exception {
        byte[] inner = compressed(concat(CONTENT_HEADER, PAYLOAD));
        File folder = dir.newFolder();
        MimeProcessor processor = receiverProcessor(folder, 4);

        process(processor, encrypted(signed(inner, sender), receiver));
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

        process(processor, encrypted(entity, receiver));

        assertEquals(mic("SHA-1", entity), StringBytes.toText(processor.getDigest()));
    }

    int failureCode(byte[] message, Class expected) throws Exception {
        try {
            process(receiverProcessor(dir.newFolder(), 4), message);
        } catch (AS2Exception e) {
            assertEquals(expected, e.getClass());
            return e.getCode();
        }
        fail("no failure");
        return 0;
    }

    @Test
    public void signatureFailures() throws Exception {
        byte[] message = signed(concat(CONTENT_HEADER, PAYLOAD), sender);
        String tampered = StringBytes.toText(message).replace("ST*850", "ST*855");
        assertEquals(202, failureCode(encrypted(StringBytes.toBytes(tampered), receiver),
                                      SignatureVerificationException.class));
        byte[] untrusted = signed(concat(CONTENT_HEADER, PAYLOAD), stranger);
        assertEquals(201, failureCode(encrypted(untrusted, receiver), SignatureVerificationException.class));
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
