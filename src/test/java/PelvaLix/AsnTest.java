/*
 * Exercises the BER reader, the appendable byte stream, ContentInfo decoding, the deflating writer
 * and the CMS decryptor directly from hand-built bytes. The byte arrays are literal DER/BER
 * encodings, so each test pins how its reader walks tags, lengths and content octets. The
 * decryptor test builds its input with SmimeProcessor encryption for a freshly generated key and
 * feeds it back as base64 split across streams.
 */
package PelvaLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BER, stream and deflate classes of the library that no job uses yet.
 */
public class AsnTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * ISO-8859-1 maps each char to one byte, so literals such as "ab" become exactly those octets.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void berElementReadsLongIntegersAndDefiniteLengthsAfterIndefiniteOnes() throws Exception {
        // INTEGER 300 in five octets, then NULL
        BerElement integer = new BerElement(new byte[] { 0x02, 0x05, 0, 0, 0, 0x01, 0x2c, 0x05, 0x00 });
        // The length 5 includes three leading zero octets; 0x01 0x2c is 1*256+44 = 300, and
        // reading it leaves the element at the NULL that readNull consumes.
        assertEquals(300, integer.decodeInt());
        integer.readNull();

        // a constructed OCTET STRING of indefinite length, then a definite one
        BerElement octets = new BerElement(new byte[] { 0x24, (byte) 0x80, 0x04, 0x02, 'a', 'b', 0x00, 0x00, 0x04, 0x01, 'c' });
        // Tag 0x24 with length 0x80 is an indefinite-length constructed value whose single chunk
        // 0x04 0x02 'a' 'b' ends at the 0x00 0x00 marker; the next readContent must then resume at
        // the definite 0x04 0x01 'c'.
        assertArrayEquals(bytes("ab"), octets.readContent());
        assertArrayEquals(bytes("c"), octets.readContent());
    }

    @Test
    public void bufferStreamAppendsAfterUnreadBytesAndEndsWithMinusOne() throws Exception {
        // After one byte is read, "cd" is appended behind the still-unread 'b', so a bulk read
        // returns 3 bytes "bcd" and the next read -1.
        ByteArrayBufferStream in = new ByteArrayBufferStream(bytes("ab"));
        assertEquals('a', in.read());
        in.append(bytes("cd"), 0, 2);
        byte[] buf = new byte[10];
        assertEquals(3, in.read(buf, 0, 10));
        assertEquals("bcd", new String(buf, 0, 3, StandardCharsets.ISO_8859_1));
        assertEquals(-1, in.read(buf, 0, 10));
    }

    @Test
    public void contentInfoRefusesAnotherContentType() throws Exception {
        // SEQUENCE { OID 1.2.840.113549.1.7.1 (data), [0] { OCTET STRING "x" } }
        byte[] der = { 0x30, 0x10, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x01,
                (byte) 0xa0, 0x03, 0x04, 0x01, 'x' };
        try {
            // ContentInfo must reject this encoding with BerException code 224 instead of
            // returning.
            new ContentInfo().decode(der);
            fail("decoded");
        } catch (BerException e) {
            assertEquals(224, e.getCode());
        }
    }

    @Test
    public void encryptingDeflaterWritesTheDeflatedInput() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncryptingDeflater deflater = new EncryptingDeflater();
        deflater.deflater = new Deflater();
        // The deflater's output goes to this sink, which only collects bytes; flush and finish do
        // nothing here.
        deflater.output = new OutputSink() {
            public void write(byte[] buf, int offset, int len) {
                out.write(buf, offset, len);
            }

            public void flush() {
            }

            public void finish() {
            }
        };
        byte[] text = bytes("ISA*00*order~ISA*00*order~ISA*00*order~");
        deflater.write(text, 0, text.length);
        // finish must emit the remaining compressed bytes, since inflating the collected output
        // has to give back the whole text.
        deflater.finish();
        assertArrayEquals(text, new InflaterInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes());
    }

    @Test
    public void cmsDecryptorReportsTheRecipientOfBase64ThatArrivesInPieces() throws Exception {
        // The second element of the returned pair is the certificate the message is encrypted for.
        KeyCertificate[] partner = SmimeProcessorTest.makeKey(dir.getRoot(), "partner");
        SmimeProcessor smime = new SmimeProcessor(null);
        smime.getRecipientCertificates().add(partner[1]);
        byte[] body = smime.encode(new ByteArrayInputStream(bytes("ISA*00*order~")), true, false, false, "", false, 0).readAllBytes();

        final StringBuffer found = new StringBuffer();
        // The sink records only recipient entries, as "issuer serial algorithm" joined by spaces.
        CmsDecryptor decryptor = new CmsDecryptor(new MessageSink() {
            public void reportError(int err, String info) {
            }

            public void recordEntry(String issuer, String serial, String algorithm) {
                found.append(issuer + " " + serial + " " + algorithm);
            }

            public void reportWarning(String warnId, String info) {
            }
        });
        // a line break comes first, alone, as a network read may give it
        decryptor.decryptStream("smime.p7m", new SequenceInputStream(new ByteArrayInputStream(bytes("\r\n")),
                new ByteArrayInputStream(Base64.getMimeEncoder().encode(body))));
        assertEquals("CN=partner 7 1.2.840.113549.3.7", found.toString());
    }
}
