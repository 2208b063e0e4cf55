package PelvaLix;

import static PelvaLix.TestMessages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Receiving through InboundMessage as ReceiveFile drives it: read the request, parse, build the
 * MDN and send it on the response.
 */
public class InboundMessageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static final String SIGNED_MDN_OPTIONS = "signed-receipt-protocol=optional, pkcs7-signature; "
        + "signed-receipt-micalg=optional, sha-256";

    /** A POST with the AS2 headers, the given content type and MDN options, and the body. */
    static HttpServletRequest request(String contentType, String mdnOptions, byte[] body) {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("AS2-From", "sender");
        headers.put("AS2-To", "receiver");
        headers.put("Message-Id", "<42@sender>");
        headers.put("Disposition-Notification-To", "mdn@sender");
        if (mdnOptions.length() > 0) {
            headers.put("Disposition-Notification-Options", mdnOptions);
        }
        headers.put("Content-Type", contentType);
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        final ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(InboundMessageTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getInputStream":
                    return stream;
                case "getHeaderNames":
                    return Collections.enumeration(headers.keySet());
                case "getHeader":
                    return headers.get(args[0]);
                case "getRequestURL":
                    return new StringBuffer("http://127.0.0.1/as2");
                default:
                    return null;
                }
            });
    }

    /** A response that keeps the headers and the text written. */
    static HttpServletResponse response(final Map<String, String> headers, final ByteArrayOutputStream body) {
        final PrintWriter writer = new PrintWriter(body);
        return (HttpServletResponse) Proxy.newProxyInstance(InboundMessageTest.class.getClassLoader(),
            new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("addHeader")) {
                    headers.put((String) args[0], (String) args[1]);
                } else if (method.getName().equals("getWriter")) {
                    return writer;
                }
                return null;
            });
    }

    File cer(KeyCertificate key) throws Exception {
        File file = dir.newFile();
        Files.write(file.toPath(), key.getEncoded());
        return file;
    }

    /** As As2ConnectionConfig.buildReceiveConfig: our PFX, the partner's certificate, Incoming. */
    InboundMessage inbound(File incoming) throws Exception {
        InboundMessage inbound = new InboundMessage();
        inbound.setCertificate(2, pfx("receiver"), "pw", "*");
        inbound.setSignerCertFile(cer(sender).getPath());
        inbound.setIncomingDirectory(incoming.getPath());
        inbound.config("RequireSign=true");
        return inbound;
    }

    /** Parses the request; an engine error is kept, marked and turned into the MDN, as ReceiveFile does. */
    static int receive(InboundMessage inbound, HttpServletRequest request) {
        int code = 0;
        inbound.readRequest(request);
        try {
            inbound.parse();
        } catch (AS2Exception e) {
            code = e.getCode();
            inbound.config("ProcessingError=true");
        }
        inbound.createMDN("", "", "");
        return code;
    }

    @Test
    public void receivesAndAnswersWithSignedMdn() throws Exception {
        byte[] inner = compressed(concat(CONTENT_HEADER, PAYLOAD));
        File incoming = dir.newFolder();
        InboundMessage inbound = inbound(incoming);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        assertEquals(0, receive(inbound, request(ENVELOPED, SIGNED_MDN_OPTIONS,
                                                 encrypted(signed(inner, sender), receiver))));
        inbound.prepareResponse(response(headers, body));
        inbound.sendResponse(response(headers, body));

        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(incoming, "order.edi").toPath()));
        assertEquals("sender", inbound.getAS2From());
        assertEquals(0, inbound.getStatus());
        assertEquals(1, inbound.getCompressionFormat());

        // The sender's side: the MDN is signed by the receiver and reports success and the MIC.
        String headerText = "";
        for (Map.Entry<String, String> header : headers.entrySet()) {
            headerText += header.getKey() + ": " + header.getValue() + "\r\n";
        }
        assertEquals("sender", headers.get("AS2-To"));
        MdnResponse mdn = new MdnResponse(headerText, body.toByteArray());
        assertTrue(mdn.isSigned());
        assertEquals("42@sender", mdn.getMessageId());
        assertTrue(mdn.getReport().indexOf("Disposition: automatic-action/MDN-sent-automatically; processed\r\n") != -1);
        assertTrue(mdn.getReport().indexOf("Received-Content-MIC: " + mic("SHA-256", inner) + ", sha-256") != -1);

        MimeProcessor verifier = new MimeProcessor(SINK, null, new ByteArrayOutputStream(), true);
        Vector trusted = new Vector();
        trusted.add(new KeyCertificate(receiver.getCertificate(), null));
        verifier.setCertificates(trusted);
        verifier.processStream(mdn.getHeaders(), new ByteArrayInputStream(mdn.getBody()));
        assertEquals(receiver.getCertificate(), verifier.getVerifierKey().getCertificate());
    }

    /**
     * Each processing failure gives its own engine error, status bit and MDN disposition; the last
     * case is an unsigned message where a signature is required.
     */
    @Test
    public void failuresGiveErrorDispositions() throws Exception {
        byte[] entity = concat(CONTENT_HEADER, PAYLOAD);
        String tampered = StringBytes.toText(signed(entity, sender)).replace("ST*850", "ST*855");
        Object[][] cases = {
            { encrypted(StringBytes.toBytes(tampered), receiver), 732, 4, "integrity-check-failed" },
            { encrypted(signed(entity, stranger), receiver), 731, 8, "authentication-failed" },
            { encrypted(signed(entity, sender), stranger), 712, 1, "decryption-failed" },
            { PAYLOAD, 773, 0x40, "insufficient-message-security" },
        };

        for (Object[] c : cases) {
            File incoming = dir.newFolder();
            InboundMessage inbound = inbound(incoming);
            String type = c[0] == PAYLOAD ? "application/edi-x12" : ENVELOPED;
            assertEquals(c[1], receive(inbound, request(type, "", (byte[]) c[0])));
            assertTrue((inbound.getStatus() & (Integer) c[2]) != 0);
            String text = StringBytes.toText(inbound.getMessageBytes());
            int split = text.indexOf("\r\n\r\n");
            MdnResponse mdn = new MdnResponse(text.substring(0, split + 2), StringBytes.toBytes(text.substring(split + 4)));
            assertTrue(mdn.getReport().indexOf("Disposition: automatic-action/MDN-sent-automatically; processed/Error: " + c[3]) != -1);
            // Without signed-receipt options the MDN is not signed.
            assertFalse(mdn.isSigned());
            if (c[0] != PAYLOAD) {
                // Content that failed its checks is not stored.
                assertEquals(0, incoming.list().length);
            }
        }
    }

    static final String RELATED = "multipart/related; boundary=\"rel\"; type=\"application/edi-x12\"";

    /** A multipart/related body: the payload and a PDF attachment, under the given file names. */
    static byte[] related(String payloadName, String attachmentName) {
        return StringBytes.toBytes("--rel\r\n" + CONTENT_HEADER.replace("order.edi", payloadName) + "\r\n"
            + StringBytes.toText(PAYLOAD) + "\r\n--rel\r\n"
            + "Content-Type: application/pdf\r\nContent-Transfer-Encoding: base64\r\n"
            + "Content-Disposition: attachment; filename=\"" + attachmentName + "\"\r\n\r\n"
            + java.util.Base64.getMimeEncoder().encodeToString("%PDF-1.4 terms".getBytes()) + "\r\n--rel--\r\n");
    }

    /** The report part of the MDN built for the last message. */
    static String mdnReport(InboundMessage inbound) {
        String text = StringBytes.toText(inbound.getMessageBytes());
        int split = text.indexOf("\r\n\r\n");
        return new MdnResponse(text.substring(0, split + 2), StringBytes.toBytes(text.substring(split + 4))).getReport();
    }

    /**
     * multipart/related: the first part is the payload, the others are attachments. Parts named by
     * a path are stored in Incoming under their file names.
     */
    @Test
    public void multipartRelatedIsSplitIntoFiles() throws Exception {
        File elsewhere = dir.newFolder();
        File incoming = dir.newFolder();
        InboundMessage inbound = inbound(incoming);
        inbound.config("RequireSign=false");

        assertEquals(0, receive(inbound, request(RELATED, "", related(new File(elsewhere, "order.edi").getPath(),
                                                                      new File(elsewhere, "terms.pdf").getPath()))));

        assertEquals(0, elsewhere.list().length);
        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(incoming, "order.edi").toPath()));
        assertEquals("order.edi", inbound.getFileName());
        assertArrayEquals("%PDF-1.4 terms".getBytes(), Files.readAllBytes(new File(incoming, "terms.pdf").toPath()));
        assertEquals(1, inbound.getAttachmentCount());
        assertEquals("terms.pdf", inbound.getAttachmentName(0));
        assertEquals(2, incoming.list().length);
    }

    /** A storage folder that cannot take the parts fails the message. */
    @Test
    public void relatedPartsThatCannotBeStoredFailTheMessage() throws Exception {
        File incoming = dir.newFolder();
        InboundMessage inbound = inbound(new File(incoming, "missing"));
        inbound.config("RequireSign=false");
        inbound.config("DecodeTempDirectory=" + incoming.getPath());
        assertEquals(774, receive(inbound, request(RELATED, "", related("order.edi", "terms.pdf"))));
    }

    /**
     * One receiver takes a multipart/related message and then a single file; an unsigned message
     * gets its MIC with the algorithm the sender asked for.
     */
    @Test
    public void receiverTakesOneMessageAfterAnother() throws Exception {
        File incoming = dir.newFolder();
        InboundMessage inbound = inbound(incoming);
        inbound.config("RequireSign=false");
        assertEquals(0, receive(inbound, request(RELATED, "", related("order.edi", "terms.pdf"))));

        assertEquals(0, receive(inbound, request("application/edi-x12", "signed-receipt-micalg=optional, sha-256", PAYLOAD)));
        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(incoming, "edi.data").toPath()));
        assertTrue(mdnReport(inbound).indexOf("Received-Content-MIC: " + mic("SHA-256", PAYLOAD) + ", sha-256") != -1);
    }

    /** With logging on, a response asked for before the MDN is built reports that there is none. */
    @Test
    public void responseBeforeMdnIsReported() throws Exception {
        InboundMessage inbound = inbound(dir.newFolder());
        inbound.setLogDirectory(dir.newFolder().getPath());
        inbound.readRequest(request(ENVELOPED, "", encrypted(signed(concat(CONTENT_HEADER, PAYLOAD), sender), receiver)));
        inbound.parse();
        try {
            inbound.sendResponse(response(new LinkedHashMap<String, String>(), new ByteArrayOutputStream()));
            fail("no failure");
        } catch (AS2Exception e) {
            assertEquals(705, e.getCode());
        }
    }

    /**
     * Messages whose payloads have one name are all kept, under unique names; and only Incoming
     * is written: a file of that name elsewhere (here named by its full path, as a file in the
     * working directory is named by the bare name) is left alone.
     */
    @Test
    public void payloadsOfOneNameAreAllKept() throws Exception {
        File elsewhere = dir.newFile("order.edi");
        File incoming = dir.newFolder();
        byte[] entity = concat(CONTENT_HEADER.replace("order.edi", elsewhere.getPath()), PAYLOAD);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, receive(inbound(incoming), request(ENVELOPED, "", encrypted(signed(entity, sender), receiver))));
        }

        assertTrue(elsewhere.exists());
        assertEquals(3, incoming.list().length);
        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(incoming, "order-duplicate-2.edi").toPath()));
    }
}
