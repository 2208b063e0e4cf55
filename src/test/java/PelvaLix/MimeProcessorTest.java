/*
 * Runs MimeProcessor on messages built by the TestMessages helpers and checks the MIC, the decoded
 * output file, and the exception class and code for each kind of failure. receiverProcessor sets a
 * processor up with the receiver's decryption key, the sender's certificate as the only trusted
 * one, and output wrapped into a file in the given folder. failureCode runs that processor on a
 * message that must fail and returns the code after checking the exact exception class.
 */
package PelvaLix;

import static PelvaLix.TestMessages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

    /** As As2Receiver.decodeMessage: S/MIME mode, output wrapped into a file of the folder. */
    static MimeProcessor receiverProcessor(File folder, int micAlgorithm) {
        MimeProcessor processor = new MimeProcessor(SINK, null, null, true, false, false);
        processor.setWrapOutput(true);
        processor.setHashAlgorithm(micAlgorithm);
        processor.setDecryptionKey(receiver);
        // Trusts only the sender's certificate, so a signature by any other key fails.
        Vector trusted = new Vector();
        trusted.add(new KeyCertificate(sender.getCertificate(), null));
        processor.setCertificates(trusted);
        processor.setOutputDirectory(folder.getPath());
        return processor;
    }

    /**
     * The header line has no trailing line break; the processor adds one before hashing, as the
     * plain-message MIC check shows.
     */
    static void process(MimeProcessor processor, byte[] message) {
        processor.processStream("Content-Type: " + ENVELOPED + "\r\n", new ByteArrayInputStream(message));
    }

    /** Unsigned data: the MIC is taken over the entity (decrypted, or as it came), header and body, with SHA-1. */
    @Test
    public void unsignedMicCoversTheDecryptedEntity() throws Exception {
        byte[] entity = concat(CONTENT_HEADER, PAYLOAD);
        MimeProcessor processor = new MimeProcessor(SINK, null, new ByteArrayOutputStream(), true);
        // 1 selects SHA-1, which is the algorithm the expected MIC below is computed with.
        processor.setHashAlgorithm(1);
        processor.setDecryptionKey(receiver);
        processor.setWrapOutput(true);

        process(processor, encrypted(entity, receiver));

        assertEquals(mic("SHA-1", entity), StringBytes.toText(processor.getDigest()));

        // a plain message, neither encrypted nor compressed nor signed
        processor = new MimeProcessor(SINK, null, new ByteArrayOutputStream(), true);
        processor.setHashAlgorithm(1);
        processor.processStream("Content-Type: application/edi-x12", new ByteArrayInputStream(PAYLOAD));
        // The expected MIC includes a CRLF after the header, although the header was passed
        // without one.
        assertEquals(mic("SHA-1", concat("Content-Type: application/edi-x12\r\n", PAYLOAD)),
                     StringBytes.toText(processor.getDigest()));
    }

    /** Content sent in base64 is stored decoded. */
    @Test
    public void base64ContentIsDecoded() throws Exception {
        File folder = dir.newFolder();
        MimeProcessor processor = receiverProcessor(folder, 4);
        process(processor, encrypted(concat(CONTENT_HEADER + "Content-Transfer-Encoding: base64\r\n",
                                            StringBytes.toBytes(java.util.Base64.getMimeEncoder().encodeToString(PAYLOAD))),
                                     receiver));
        // Closes the output before the file is read so that the stored file is complete.
        processor.closeOutput();

        assertArrayEquals(PAYLOAD, java.nio.file.Files.readAllBytes(new File(folder, "order.edi").toPath()));
    }

    int failureCode(byte[] message, Class expected) throws Exception {
        try {
            process(receiverProcessor(dir.newFolder(), 4), message);
        } catch (AS2Exception e) {
            // Compares classes exactly, so a subclass of the expected exception fails the test.
            assertEquals(expected, e.getClass());
            return e.getCode();
        }
        fail("no failure");
        // Never reached, because fail throws; it is there only because the method returns an int.
        return 0;
    }

    @Test
    public void decryptionFailures() throws Exception {
        byte[] message = encrypted(concat(CONTENT_HEADER, PAYLOAD), stranger);
        // The content is encrypted for a stranger, so the receiver's key cannot decrypt it.
        assertEquals(192, failureCode(message, MessageException.class));
        // Keeps only the first half of the bytes, so the encrypted data ends too early.
        byte[] cut = StringBytes.copyRange(message, 0, message.length / 2);
        assertEquals(447, failureCode(cut, MessageException.class));
    }

    @Test
    public void brokenCompressionIsCodedException() throws Exception {
        byte[] inner = compressed(concat(CONTENT_HEADER, PAYLOAD));
        // the zlib header's check byte
        inner[StringBytes.toText(inner).indexOf("x\u009c") + 1] ^= 0x55;
        // The check byte is broken before signing, so decryption and the signature both succeed
        // and the failure comes from decompression as a CodedException.
        assertEquals(196, failureCode(encrypted(signed(inner, sender), receiver), CodedException.class));
    }
}
