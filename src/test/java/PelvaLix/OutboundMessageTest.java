package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import belvomex.RSBContext;

/**
 * The checks a send makes on the partner's reply, through OutboundMessage as the send operation
 * sets it up, against a local server that answers with a given reply.
 */
public class OutboundMessageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private HttpServer server;
    private KeyCertificate[] partner;

    /**
     * What the server answers: status, and (for 200) whether the MDN is signed and its MIC (null:
     * the SHA-1 of the body received).
     */
    private int status = 200;
    private boolean signed = false;
    private String mic = null;
    private String error = "";

    @Before
    public void start() throws Exception {
        partner = SmimeProcessorTest.makeKey(dir.getRoot(), "partner");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/as2", this::answer);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        byte[] received = exchange.getRequestBody().readAllBytes();
        String messageId = exchange.getRequestHeaders().getFirst("Message-Id");
        byte[] body = new byte[0];
        try {
            Object[] report = MdnResponseTest.report("Original-Message-ID: " + messageId + "\r\n"
                    + "Disposition: automatic-action/MDN-sent-automatically; processed\r\n"
                    + "Received-Content-MIC: " + (mic != null ? mic : SmimeProcessorTest.mic("SHA-1", received) + ", sha1") + "\r\n");
            String header = (String) report[0];
            body = (byte[]) report[1];
            if (signed) {
                SmimeSigner signer = new SmimeSigner(null, null);
                signer.setSigningCert(partner[0]);
                signer.setContent(body);
                signer.setHeaders(header);
                signer.setHashAlgorithm("SHA1");
                signer.sign();
                header = signer.getHeaders();
                body = signer.getBytes();
            }
            exchange.getResponseHeaders().add("Content-Type", header.substring(header.indexOf(':') + 1).trim());
        } catch (Exception e) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status == 200)
                out.write(body);
        }
    }

    /**
     * A plain send asking for a signed receipt, verified with the partner's certificate.
     */
    private int send() throws Exception {
        File payload = new File(dir.getRoot(), "po.edi");
        Files.write(payload.toPath(), StringBytes.getBytes("ISA*00~\r\n"));

        OutboundMessage message = new OutboundMessage();
        message.setAs2From("A");
        message.setAs2To("B");
        message.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/as2");
        message.setEncryptionAlgorithm("");
        message.setMdnTo("a@example.org");
        message.setReceiptSignerCertFile(new File(dir.getRoot(), "partner.cer").getPath());
        message.setFilePath(payload.getPath());
        message.setFileName("po.edi");
        message.setContentType("application/edi-x12");
        try {
            message.send();
            return 0;
        } catch (ConnectorRuntimeException e) {
            error = e.getMessage();
            return e.getCode();
        }
    }

    @Test
    public void receiptRules() throws Exception {
        // a signed receipt for the message sent
        signed = true;
        assertEquals(0, send());

        // an unsigned receipt where a signed one was asked for
        signed = false;
        assertEquals(531, send());

        // a signed receipt whose MIC is not that of the message sent
        signed = true;
        mic = "AAAAAAAAAAAAAAAAAAAAAAAAAAA=, sha1";
        assertEquals(522, send());
        assertTrue(error, error.startsWith("The Message Integrity Check returned by the server is incorrect."));

        // no receipt at all: an HTTP error, which a restartable send resumes on
        status = 500;
        assertEquals(151, send());
    }

    /**
     * Both partners in one JVM and one server (as the host serves them): the receiver acknowledges
     * a send that asks for an asynchronous MDN and, still answering it, posts the MDN to the
     * sender. That post must not be handed the connection of the send, which the server does not
     * read again before it is done with it.
     */
    @Test
    public void asyncMdnPostedWhileAnsweringTheSend() throws Exception {
        File incoming = dir.newFolder();
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (request.getRequestURI().equals("/mdn")) {
                    request.getInputStream().readAllBytes();
                    return;
                }
                InboundMessage inbound = new InboundMessage();
                inbound.setCertificate(2, new File(dir.getRoot(), "partner.pfx").getPath(), "secret", "*");
                inbound.setIncomingDirectory(incoming.getPath());
                inbound.config("AsyncMDNTimeout=2");
                inbound.readRequest(request);
                inbound.parse();
                inbound.createMDN("", "", "");
                inbound.prepareResponse(response);
                try {
                    inbound.sendResponse(response);
                    results.add("posted");
                } catch (AS2Exception e) {
                    results.add(e.getMessage());
                }
            }
        }), "/*");
        jetty.setHandler(handler);
        jetty.start();
        try {
            String url = "http://127.0.0.1:" + connector.getLocalPort();
            File payload = new File(dir.getRoot(), "po.edi");
            Files.write(payload.toPath(), StringBytes.getBytes("ISA*00~\r\n"));
            for (int i = 0; i < 8; i++) {
                OutboundMessage message = new OutboundMessage();
                message.setAs2From("A");
                message.setAs2To("B");
                message.setUrl(url + "/as2");
                message.setEncryptionAlgorithm("");
                message.setMdnTo("a@example.org");
                message.setMdnDeliveryUrl(url + "/mdn");
                message.setAsyncMdnDirectory(dir.getRoot().getPath());
                message.setFilePath(payload.getPath());
                message.setFileName("po.edi");
                message.send();
                assertEquals("posted", results.poll(10, TimeUnit.SECONDS));
            }
        } finally {
            jetty.stop();
        }
    }

    /**
     * One sender used again, as a partner's sends use it: each message is logged and its async-MDN
     * data kept under its own id, and a plain payload after attachments is sent plain.
     */
    @Test
    public void reusedSenderNamesItsFilesAfterTheMessageSent() throws Exception {
        File info = dir.newFolder("info");
        File logs = dir.newFolder("logs");
        AS2Sender sender = new AS2Sender(null, null);
        sender.setAs2From("A");
        sender.setAs2To("B");
        sender.setMdnTo("a@example.org");
        sender.setMdnOptions("");
        sender.setReceiptDeliveryOption("http://127.0.0.1:1/mdn");
        sender.setAsyncMdnDir(info.getPath());
        sender.config("HashLogNames=true");
        sender.data.setBytes(StringBytes.getBytes("ISA*00~\r\n"));
        sender.data.setContentType("application/edi-x12");
        File xml = new File(dir.getRoot(), "po.xml");
        Files.write(xml.toPath(), StringBytes.getBytes("<po/>"));
        sender.getAttachments().add(new Attachment(xml.getPath(), "application/xml"));
        sender.getPostStream().close();
        verifyAsyncMdn(info, sender.getMessageId());

        sender.setUrl(new File(logs, "%MessageID%").getPath());
        sender.getAttachments().clear();
        sender.getPostStream().close();
        assertFalse(sender.headerText, sender.headerText.contains("multipart"));
        assertTrue(new File(logs, "{" + AS2Sender.computeMd5Id(sender.getMessageId()) + "}").isDirectory());
        verifyAsyncMdn(info, sender.getMessageId());

        sender.resetState();
        sender.setAs2From("A");
        sender.setAs2To("B");
        sender.data.setBytes(StringBytes.getBytes("ISA*00~\r\n"));
        sender.getPostStream().close();
        assertTrue(new File(logs, "{" + AS2Sender.computeMd5Id(sender.getMessageId()) + "}").isDirectory());
    }

    /** The asynchronous MDN for the message, read and verified by a sender of its own. */
    private void verifyAsyncMdn(File info, String messageId) throws Exception {
        Object[] report = MdnResponseTest.report("Original-Message-ID: <" + messageId + ">\r\n"
                + "Disposition: automatic-action/MDN-sent-automatically; processed\r\n");
        AS2Sender receipt = new AS2Sender(null, null);
        receipt.setAsyncMdnDir(info.getPath());
        receipt.config("HashLogNames=true");
        receipt.processMdn(new MdnResponse((String) report[0], (byte[]) report[1]));
        receipt.verifyMdn();
    }

    /**
     * The partner's command templates: each placeholder is filled in on its own, and the command
     * (a batch file too) runs with its argument list to the end, however much it prints.
     */
    @Test(timeout = 20000)
    public void commandTemplatesAndRun() throws Exception {
        ConnectorBase partner = new ConnectorBase(new RSBContext(null, null, null));
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertEquals("123_" + year, FileProcessor.expandTemplate("%regexfilename:[0-9]+%_%dateformat:yyyy%", "po123.edi", partner));
        assertEquals(year + "_100%", FileProcessor.expandTemplate("%dateformat:yyyy%_100%", "po.edi", partner));
        assertEquals("po$1.edi", FileProcessor.expandTemplate("%regexfilename:po.+%", "po$1.edi", partner));
        assertEquals(year + "\\x", FileProcessor.expandTemplate("%dateformat:yyyy\\'x'%", "po.edi", partner));

        OutboundMessage message = new OutboundMessage();
        message.setAs2From("A");
        for (String name : new String[] { "run.sh", "run.bat" }) {
            File script = new File(dir.getRoot(), name);
            Files.write(script.toPath(), StringBytes.getBytes("#!/bin/sh\nhead -c 200000 /dev/zero\necho \"$@\" > \"$0.args\"\n"));
            script.setExecutable(true);
            FileProcessor.executeOutboundCommand(script.getPath(), "%as2from% %filename%", message, "po.edi", partner);
            assertEquals("A po.edi\n", new String(Files.readAllBytes(new File(script.getPath() + ".args").toPath())));
        }
    }

    /** A text file that cannot be written is an error, not a silent loss. */
    @Test
    public void unwritableTextIsAnError() throws Exception {
        try {
            FileProcessor.writeText(new RSBContext(null, null, null), new File(dir.getRoot(), "none/x.txt").getPath(), "x", false);
            fail("the text was taken as written");
        } catch (As2Exception expected) {
        }
    }
}
