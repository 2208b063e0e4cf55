package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading an MDN the way the sender gets it back: signed or not, built as the receiver builds it.
 */
public class MdnResponseTest {
    static final String REPORT = "Reporting-UA: test\r\n"
            + "Original-Recipient: rfc822; B\r\n"
            + "Final-Recipient: rfc822; B\r\n"
            + "Original-Message-ID: <abc@host>\r\n"
            + "Disposition: automatic-action/MDN-sent-automatically; processed\r\n"
            + "Received-Content-MIC: xyz=, sha1\r\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The multipart/report of an MDN as the receiver builds it: {Content-Type header, body}.
     */
    static Object[] report(String disposition) throws Exception {
        MimeMessage message = new MimeMessage(null, null);
        message.setMultipart(true);
        message.getParts().addElement(new MimePart("Content-Type: text/plain", StringBytes.getBytes("The message was received.")));
        message.getParts().addElement(new MimePart("Content-Type: message/disposition-notification", StringBytes.getBytes(disposition)));
        message.setBoundaryPrefix("MDNBoundary");
        message.build();
        String header = "Content-Type: multipart/report; report-type=disposition-notification; boundary=\"" + message.getBoundary() + "\"\r\n";
        return new Object[] { header, message.getBytes() };
    }

    @Test
    public void signedMdnGivesItsReportAndMessageId() throws Exception {
        Object[] report = report(REPORT);
        SmimeSigner signer = new SmimeSigner(null, null);
        signer.setSigningCert(SmimeProcessorTest.makeKey(dir.getRoot(), "partner")[0]);
        signer.setContent((byte[]) report[1]);
        signer.setHeaders((String) report[0]);
        signer.setHashAlgorithm("SHA-256");
        signer.sign();

        MdnResponse mdn = new MdnResponse("AS2-From: B\r\nAS2-To: A\r\n" + signer.getHeaders(), signer.getBytes());

        assertTrue(mdn.isSigned());
        assertEquals("application/pkcs7-signature", mdn.getSignatureType());
        assertEquals(REPORT, mdn.getReport());
        assertEquals("abc@host", mdn.getMessageId());
    }

    @Test
    public void unsignedMdnAndNoMdn() throws Exception {
        Object[] report = report(REPORT);
        MdnResponse mdn = new MdnResponse((String) report[0], (byte[]) report[1]);
        assertFalse(mdn.isSigned());
        assertEquals(REPORT, mdn.getReport());
        assertEquals("abc@host", mdn.getMessageId());

        // a plain "200 OK" reply carries no report
        MdnResponse none = new MdnResponse("Content-Type: text/plain\r\n", StringBytes.getBytes("OK"));
        assertEquals("", none.getReport());
        assertEquals("", none.getMessageId());
    }
}
