package PelvaLix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MDN as the receiver builds it, and a reply that is no MDN.
 */
public class MdnResponseTest {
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

    /**
     * A plain "200 OK" reply carries no report.
     */
    @Test
    public void plainReplyCarriesNoReport() throws Exception {
        MdnResponse none = new MdnResponse("Content-Type: text/plain\r\n", StringBytes.getBytes("OK"));
        assertEquals("", none.getReport());
        assertEquals("", none.getMessageId());
    }
}
