/*
 * Sends files from A to B over AS2 in-process and checks what B stores, what A is told and where
 * A's files end up. profilesAndServer gives each side a data directory, serves B's ReceiveFile on
 * a free port, and uses SetSelf and SetPartner to make A's self profile AcmeA with partner BetaB,
 * and B's self profile BetaB with partner AcmeA. Operations find each side's self profile through
 * the nested SelfA and SelfB feeds, which read the static profile paths set for the test. send
 * runs SendFile for A and checks whether it failed as expected; other tests serve ReceiveMDN or
 * HttpReceiveOperation, post raw MDNs, stand up a small SMTP listener, or cut a request to drive
 * RestartFile. stopServer stops B's server after every test.
 */
package belvomex.as2ops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import PelvaLix.CertificateCreator;
import PelvaLix.ConnectorRuntimeException;
import PelvaLix.OutboundMessage;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBHost;
import belvomex.RSBHttpContext;
import belvomex.RSBItem;
import belvomex.as2profileops.GetSelf;

/**
 * A sends to B over AS2 with a synchronous MDN: A runs SendFile, B is served ReceiveFile by the
 * host on a free local port. Each side has its own data directory, made with the profile
 * operations, and its own certificate.
 */
public class SendReceiveTest {
    @ClassRule
    public static TemporaryFolder certs = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because the host makes SelfA and SelfB from their class names alone; each test
     * overwrites both in profilesAndServer before anything uses them.
     */
    static String profilesA;
    static String profilesB;

    /** The host's self feed of each side: the self profile of that side's data directory. */
    public static class SelfA extends GetSelf {
        public void exec(RSBContext context) throws RSBException {
            setDataDir(profilesA);
            super.exec(context);
        }
    }

    public static class SelfB extends GetSelf {
        public void exec(RSBContext context) throws RSBException {
            setDataDir(profilesB);
            super.exec(context);
        }
    }

    private Server server;
    private String url;
    private File outgoing;
    private File incoming;

    /**
     * Returns the path without an extension, and callers add .pfx or .cer; an existing .pfx marks
     * a pair already made for this class.
     */
    private static String cert(String name) throws RSBException {
        File pfx = new File(certs.getRoot(), name + ".pfx");
        if (!pfx.exists()) {
            CertificateCreator creator = new CertificateCreator();
            creator.setMode(2);
            creator.setPfxPath(pfx.getPath());
            creator.setPassword("secret");
            creator.setOption("CertKeyLength=1024");
            creator.generate("CN=" + name, name.length());
            creator.writeCertificate(new File(certs.getRoot(), name + ".cer").getPath());
        }
        return new File(certs.getRoot(), name).getPath();
    }

    /**
     * Same parsing as send: each input is split at its first '=', so values may hold '='.
     */
    private static List<RSBItem> run(String operation, String... inputs) throws RSBException {
        RSBItem input = new RSBItem();
        for (String nv : inputs) {
            input.setAttr(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        }
        List<RSBItem> items = new ArrayList<>();
        RSBContext.run(operation, input, items::add, null);
        return items;
    }

    private void partnerOfA(String... inputs) throws RSBException {
        // BetaB is always the new name; once its folder exists orgname=BetaB is added too, so
        // later calls update the partner instead of creating it.
        List<String> all = new ArrayList<>(List.of("datadir=" + profilesA, "neworgname=BetaB"));
        if (new File(profilesA, "BetaB").exists())
            all.add("orgname=BetaB");
        all.addAll(List.of(inputs));
        run("belvomex.as2profileops.SetPartner", all.toArray(new String[0]));
    }

    /**
     * SendFile of A: its item, with the joined error of a failed send as "error". Fails the test
     * when the send fails or not against what is expected.
     */
    private RSBItem send(boolean fails, String... inputs) throws RSBException {
        // Inputs are split at the first '=', then the fixed feed classes, partner name and data
        // directory of A are added.
        RSBItem input = new RSBItem();
        for (String nv : inputs) {
            input.setAttr(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        }
        // The nested class is named in its binary form, with '$', as the host loads it by name.
        input.setAttr("selffeed", "belvomex.as2ops.SendReceiveTest$SelfA");
        input.setAttr("partnerfeed", "belvomex.as2profileops.GetPartner");
        input.setAttr("orgname", "BetaB");
        input.setAttr("datadir", profilesA);
        List<RSBItem> items = new ArrayList<>();
        String error = null;
        try {
            RSBContext.run("belvomex.as2ops.SendFile", input, items::add, null);
        } catch (RSBException ex) {
            // toString keeps the exception's prefix as well as its message, for the checks on the
            // error text.
            error = ex.toString();
        }
        // The error is the message, so a wrong outcome shows what SendFile reported.
        assertEquals(error, fails, error != null);
        // A failed send may emit no item; an empty item still carries the error.
        RSBItem item = items.isEmpty() ? new RSBItem() : items.get(0);
        item.setAttr("error", error);
        return item;
    }

    private File payload(String name, String text, long age) throws Exception {
        File file = new File(outgoing, name);
        Files.write(file.toPath(), text.getBytes("US-ASCII"));
        // Backdated by age milliseconds; 20000 gives 20 seconds, past the 10-second safe interval
        // named in the test comment.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Before
    public void profilesAndServer() throws Exception {
        profilesA = tmp.newFolder("A", "profiles").getPath();
        profilesB = tmp.newFolder("B", "profiles").getPath();
        // The same wiring the restart test's servlet sets up by hand, where orgname comes from the
        // request's AS2-From header.
        server = RSBHost.start(new String[] {"0", "/as2=belvomex.as2ops.ReceiveFile",
                "selffeed=belvomex.as2ops.SendReceiveTest$SelfB", "partnerfeed=belvomex.as2profileops.GetPartner",
                "orgname=[AS2-From]", "datadir=" + profilesB});
        url = "http://127.0.0.1:" + port(server) + "/as2";

        // AcmeA signs with A's key and encrypts for B, asks for a signed synchronous MDN and
        // compresses; B expects AcmeA's messages signed and encrypted.
        run("belvomex.as2profileops.SetSelf", "datadir=" + profilesA, "orgname=AcmeA",
                "certpfx=" + cert("A") + ".pfx", "certpassword=secret");
        partnerOfA("url=" + url, "encryptcert=" + cert("B") + ".cer", "signoutgoing=true", "encryptoutgoing=true",
                "compressoutgoing=true", "requestmdn=true", "reqmdnsync=true", "reqmdnsigned=true");
        run("belvomex.as2profileops.SetSelf", "datadir=" + profilesB, "orgname=BetaB",
                "certpfx=" + cert("B") + ".pfx", "certpassword=secret");
        run("belvomex.as2profileops.SetPartner", "datadir=" + profilesB, "neworgname=AcmeA",
                "encryptcert=" + cert("A") + ".cer", "signincoming=true", "encryptincoming=true");
        // A's queue folder for BetaB and the folder where B stores what AcmeA sends.
        outgoing = new File(profilesA, "BetaB/Outgoing");
        incoming = new File(profilesB, "AcmeA/Incoming");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Signed, encrypted and compressed, with an attachment and a signed MDN; the file is older than
     * the default safe interval (10 seconds).
     */
    @Test
    public void sendsFileAndAttachmentWithVerifiedMdn() throws Exception {
        File po = payload("po.edi", "ISA*00*order~", 20000);
        File att = payload("po.xml", "<order/>", 20000);

        RSBItem item = send(false, "file=" + po.getPath(), "attachment#=" + att.getPath());

        // A result of "2" goes with a completed synchronous MDN; the asynchronous tests below
        // expect "1".
        assertEquals("2", item.getAttr("as2:result"));
        assertEquals(16, item.getAttr("as2:encodedmessageid").length());
        assertArrayEquals("ISA*00*order~".getBytes(), Files.readAllBytes(new File(incoming, "po.edi").toPath()));
        assertArrayEquals("<order/>".getBytes(), Files.readAllBytes(new File(incoming, "po.xml").toPath()));
        // The attachment is moved to Sent too, and the outgoing folder is left empty.
        assertTrue(new File(profilesA, "BetaB/Sent/po.xml").exists());
        assertEquals(0, outgoing.list().length);
    }

    /** A message for an AS2-To that is not B's gets an error MDN; an automatic send marks the file. */
    @Test
    public void errorMdnMarksFileForRetry() throws Exception {
        // Gamma becomes the AS2-To, which is not B's name.
        partnerOfA("as2identifier=Gamma");
        File po = payload("po.edi", "ISA*00*order~", 20000);

        // With isauto=true the failed file is renamed with .failed.1 instead of being left as is.
        RSBItem item = send(true, "file=" + po.getPath(), "isauto=true");

        assertTrue(item.getAttr("error"), item.getAttr("error").contains("Unexpected processing error"));
        assertTrue(new File(outgoing, "po.edi.failed.1").exists());
        assertEquals(0, incoming.list().length);
    }

    /**
     * Names are matched whole: an AS2-To that only holds B's name gets an error MDN, and so does a
     * sender of another name posting where B takes AcmeA's messages (AcmeA has no AS2 identifier).
     */
    @Test
    public void namesThatOnlyHoldOrMissTheProfileNameGetErrorMdn() throws Exception {
        // BetaB2 contains B's name but is not equal to it, so it must not match.
        partnerOfA("as2identifier=BetaB2");
        RSBItem item = send(true, "file=" + payload("po.edi", "ISA*00*order~", 20000).getPath());
        assertTrue(item.getAttr("error"), item.getAttr("error").contains("Unexpected processing error"));

        // A second receiver fixed to partner AcmeA, whatever AS2-From says.
        Server acme = RSBHost.start(new String[] {"0", "/as2=belvomex.as2ops.ReceiveFile",
                "selffeed=belvomex.as2ops.SendReceiveTest$SelfB", "partnerfeed=belvomex.as2profileops.GetPartner",
                "orgname=AcmeA", "datadir=" + profilesB});
        try {
            // A now sends as Stranger to an endpoint that takes only AcmeA's messages.
            run("belvomex.as2profileops.SetSelf", "datadir=" + profilesA, "orgname=Stranger");
            partnerOfA("as2identifier=BetaB", "url=http://127.0.0.1:" + port(acme) + "/as2");
            item = send(true, "file=" + payload("po2.edi", "ISA*00*order~", 20000).getPath());
            assertTrue(item.getAttr("error"), item.getAttr("error").contains("Unexpected processing error"));
            assertEquals(0, incoming.list().length);
        } finally {
            acme.stop();
        }
    }

    /** B refuses a sender it has no profile for: no MDN, and A's send fails. */
    @Test
    public void unknownSenderIsRefused() throws Exception {
        // B has no partner profile named Stranger.
        run("belvomex.as2profileops.SetSelf", "datadir=" + profilesA, "orgname=Stranger");
        File po = payload("po.edi", "ISA*00*order~", 20000);

        RSBItem item = send(true, "file=" + po.getPath());

        assertTrue(item.getAttr("error"), item.getAttr("error").contains("HTTP error"));
        // A refused send leaves the file in place under its own name.
        assertTrue(po.exists());
        assertEquals(0, incoming.list().length);
    }

    /**
     * A wrong URL leaves the file marked for retry; the automatic send retries it once the retry
     * interval (in minutes) has passed, under its first name.
     */
    @Test
    public void wrongUrlThenRetry() throws Exception {
        int closed;
        // The port was bound and then released when the try closes the socket, so nothing listens
        // on it during the send.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // One minute of retry interval.
        partnerOfA("url=http://127.0.0.1:" + closed + "/as2", "retryinterval=1");
        File po = payload("po.edi", "ISA*00*order~", 20000);

        RSBItem item = send(true, "file=" + po.getPath(), "isauto=true");
        assertTrue(item.getAttr("error"), item.getAttr("error").contains("failed"));
        File failed = new File(outgoing, "po.edi.failed.1");
        assertTrue(failed.exists());

        partnerOfA("url=" + url);
        // Backdated 120000 ms, two minutes, past the one-minute interval so the automatic send
        // retries it.
        failed.setLastModified(System.currentTimeMillis() - 120000);
        item = send(false, "file=" + failed.getPath(), "isauto=true");

        assertEquals("2", item.getAttr("as2:result"));
        // The retried file arrives under its first name, without the .failed.1 suffix.
        assertTrue(new File(incoming, "po.edi").exists());
        assertTrue(new File(profilesA, "BetaB/Sent/po.edi").exists());
    }

    /** A second queue, made while the first has a task waiting, leaves that task to the first queue. */
    @Test
    public void secondWorkQueueLeavesFirstQueuesTasks() throws Exception {
        CountDownLatch busy = new CountDownLatch(1), ran = new CountDownLatch(1);
        // The first task blocks on busy, so the second stays queued while the second queue is
        // made.
        WorkQueue first = new WorkQueue(1);
        first.execute((Runnable) () -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        first.execute((Runnable) ran::countDown);
        new WorkQueue(0);
        // Releasing the first task lets the first queue run the waiting task; the wait of up to 5
        // seconds fails the test if it never runs.
        busy.countDown();

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        first.finish();
    }

    private static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A serves ReceiveMDN, as B's answers to asynchronous MDN requests come back to it. */
    private static Server serveReceiveMdn() throws Exception {
        // A's data directory and self feed, with the partner picked by AS2-From as on B's
        // receiver.
        return RSBHost.start(new String[] {"0", "/mdn=belvomex.as2ops.ReceiveMDN",
                "selffeed=belvomex.as2ops.SendReceiveTest$SelfA", "partnerfeed=belvomex.as2profileops.GetPartner",
                "orgname=[AS2-From]", "datadir=" + profilesA});
    }

    /** A asks B for asynchronous MDNs, delivered to url. */
    private void asyncMdnTo(String url) throws RSBException {
        // A's self profile names where MDNs go, and the partner stops asking for synchronous ones.
        run("belvomex.as2profileops.SetSelf", "datadir=" + profilesA, "asyncmdnurl=" + url);
        partnerOfA("reqmdnsync=false");
    }

    /**
     * B answers and posts the MDN to A's served ReceiveMDN, which checks it against what the send
     * left in PendingInfo and moves the waiting file from Pending to Sent. An MDN that comes before
     * the file is in Pending leaves a marker for the next MDN or the movepending task instead.
     */
    @Test
    public void asyncMdnMovesPendingFileToSent() throws Exception {
        Server mdn = serveReceiveMdn();
        try {
            asyncMdnTo("http://127.0.0.1:" + port(mdn) + "/mdn");
            File po = payload("po.edi", "ISA*00*order~", 20000);
            RSBItem item = send(false, "file=" + po.getPath());
            // A result of "1" means the send ended without its MDN, which comes later.
            assertEquals("1", item.getAttr("as2:result"));
            String id = item.getAttr("as2:encodedmessageid");
            // PendingInfo holds a file named by the encoded message id, which ReceiveMDN checks
            // the MDN against.
            assertTrue(new File(profilesA, "BetaB/PendingInfo/" + id).exists());

            awaitMdn(id);
            assertTrue(new File(incoming, "po.edi").exists());
        } finally {
            mdn.stop();
        }
    }

    /** Waits for the asynchronous MDN of the pending po.edi: in Sent, or its marker beside the waiting file. */
    private static void awaitMdn(String id) throws InterruptedException {
        File sent = new File(profilesA, "BetaB/Sent/po.edi");
        File marker = new File(profilesA, "BetaB/PendingInfo/" + id + ".rcv");
        // Up to 100 checks, 100 ms apart, about 10 seconds.
        for (int i = 0; i < 100 && !sent.exists() && !marker.exists(); i++)
            Thread.sleep(100);
        // && binds tighter than ||: either the file reached Sent, or both the marker and the
        // waiting file named id plus ".po.edi" are in place.
        assertTrue(sent.exists() || marker.exists() && new File(profilesA, "BetaB/Pending/" + id + ".po.edi").exists());
    }

    /** HttpReceiveOperation served on both stations: B takes A's file, A takes B's asynchronous MDN. */
    @Test
    public void httpReceiveTakesFileAndAsyncMdn() throws Exception {
        // A's own /as2 endpoint doubles as its address for asynchronous MDNs, and B's as the
        // partner URL.
        Server a = serveHttpReceive("SelfA", profilesA), b = serveHttpReceive("SelfB", profilesB);
        try {
            asyncMdnTo("http://127.0.0.1:" + port(a) + "/as2");
            partnerOfA("url=http://127.0.0.1:" + port(b) + "/as2");
            RSBItem item = send(false, "file=" + payload("po.edi", "ISA*00*order~", 20000).getPath());
            assertEquals("1", item.getAttr("as2:result"));
            assertArrayEquals("ISA*00*order~".getBytes(), Files.readAllBytes(new File(incoming, "po.edi").toPath()));
            awaitMdn(item.getAttr("as2:encodedmessageid"));
        } finally {
            a.stop();
            b.stop();
        }
    }

    private static Server serveHttpReceive(String self, String profiles) throws Exception {
        return RSBHost.start(new String[] {"0", "/as2=PelvaLix.HttpReceiveOperation",
                "selffeed=belvomex.as2ops.SendReceiveTest$" + self, "partnerfeed=belvomex.as2profileops.GetPartner",
                "orgname=[AS2-From]", "datadir=" + profiles});
    }

    /** An MDN for a message A has no pending info for is refused with 400 (status 901). */
    @Test
    public void mdnForUnknownMessageIsRefused() throws Exception {
        Server mdn = serveReceiveMdn();
        try {
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port(mdn) + "/mdn").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("AS2-From", "BetaB");
            post.setRequestProperty("AS2-To", "AcmeA");
            post.setRequestProperty("Content-Type", "multipart/report; report-type=disposition-notification; boundary=b");
            // A one-part report, with boundary b, whose Original-Message-ID matches nothing in A's
            // PendingInfo.
            post.getOutputStream().write(("--b\r\nContent-Type: message/disposition-notification\r\n\r\n"
                    + "Original-Message-ID: <nosuch@AcmeA>\r\nDisposition: automatic-action/MDN-sent-automatically; processed\r\n"
                    + "\r\n--b--\r\n").getBytes("US-ASCII"));
            // Only the HTTP status is checked; the 901 status named in the comment is not read
            // here.
            assertEquals(400, post.getResponseCode());
        } finally {
            mdn.stop();
        }
    }

    /** A mailto: receipt delivery option: B mails the MDN through the SMTP server of its profile. */
    @Test
    public void mailtoMdnIsMailed() throws Exception {
        // StringBuffer's methods are synchronized, and the SMTP thread appends while the test
        // thread reads after join.
        StringBuffer mail = new StringBuffer();
        // Backlog of one on the loopback address; only one connection is served.
        ServerSocket smtp = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            // Both sockets close when the session ends, including on an error.
            try (ServerSocket s = smtp; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                OutputStream out = socket.getOutputStream();
                out.write("220 ready\r\n".getBytes());
                boolean data = false;
                // Every line until QUIT or the end of input is recorded, so the checks can search
                // the commands and the message.
                for (String line; (line = in.readLine()) != null && !line.equals("QUIT"); ) {
                    mail.append(line).append("\n");
                    // Inside DATA no reply is sent until the "." that ends the message.
                    if (data && !line.equals("."))
                        continue;
                    // "DATA" sets data and gets 354; the "." line clears data, since it is not
                    // "DATA", and gets 250; every other command gets 250.
                    data = line.equals("DATA");
                    out.write((data ? "354 go on\r\n" : "250 ok\r\n").getBytes());
                }
                out.write("221 bye\r\n".getBytes());
            } catch (IOException e) {
                // The error text lands in mail, so the failed checks show it.
                mail.append(e);
            }
        });
        server.start();
        // B mails through this listener, with its email as sender.
        run("belvomex.as2profileops.SetSelf", "datadir=" + profilesB, "email=as2@beta.example",
                "smtpserver=127.0.0.1:" + smtp.getLocalPort());
        asyncMdnTo("mailto:as2@acme.example");

        RSBItem item = send(false, "file=" + payload("po.edi", "ISA*00*order~", 20000).getPath());
        // Waits up to 10 seconds for the SMTP session to end before checking it.
        server.join(10000);

        assertEquals("1", item.getAttr("as2:result"));
        assertTrue(mail.toString(), mail.indexOf("MAIL FROM:<as2@beta.example>") >= 0);
        assertTrue(mail.toString(), mail.indexOf("RCPT TO:<as2@acme.example>") >= 0);
        // Greater than 0 because this header cannot be the first text recorded.
        assertTrue(mail.toString(), mail.indexOf("Content-Type: message/disposition-notification") > 0);
    }

    /**
     * A restartable send (set up as buildSendConfig does for a licensed install) loses its
     * connection after 20000 bytes; RestartFile asks B how much it has and sends the rest, and B
     * stores the whole file.
     */
    @Test
    public void restartResumesCutSend() throws Exception {
        // An array so the servlet and cutAfter share one counter that they can change; it starts
        // at the byte count B may read before the cut.
        final int[] cut = {20000};
        // A server built here instead of RSBHost so the request can be wrapped before ReceiveFile
        // sees it; the port is read after start.
        Server b = new Server();
        ServerConnector connector = new ServerConnector(b);
        connector.setHost("127.0.0.1");
        b.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                RSBItem in = new RSBItem();
                in.setAttr("selffeed", "belvomex.as2ops.SendReceiveTest$SelfB");
                in.setAttr("partnerfeed", "belvomex.as2profileops.GetPartner");
                in.setAttr("orgname", request.getHeader("AS2-From"));
                in.setAttr("datadir", profilesB);
                try {
                    // Once the counter has run out, cut[0] is no longer above 0, so RestartFile's
                    // later requests reach ReceiveFile whole; the exception from the cut request
                    // is dropped here.
                    RSBContext.run("belvomex.as2ops.ReceiveFile", in, null,
                            new RSBHttpContext(request.getMethod().equals("POST") && cut[0] > 0 ? cutAfter(request, cut) : request, response));
                } catch (RSBException e) {
                }
            }
        }), "/as2");
        b.setHandler(handler);
        b.start();
        try {
            partnerOfA("url=http://127.0.0.1:" + connector.getLocalPort() + "/as2");
            StringBuilder text = new StringBuilder();
            // Lines "LIN*0~", "LIN*1~" and so on, each ending CRLF, until the text is at least
            // 100000 characters, well past the cut.
            for (int i = 0; text.length() < 100000; i++)
                text.append("LIN*").append(i).append("~\r\n");
            File po = payload("po.edi", text.toString(), 20000);

            RSBItem input = new RSBItem();
            input.setAttr("selffeed", "belvomex.as2ops.SendReceiveTest$SelfA");
            input.setAttr("partnerfeed", "belvomex.as2profileops.GetPartner");
            input.setAttr("orgname", "BetaB");
            input.setAttr("datadir", profilesA);
            RSBContext context = new RSBContext(input, null, null);
            // The send settings are built directly so the restart options can be set on the
            // message before sending.
            As2PartnerSettings partner = new As2PartnerSettings(context);
            OutboundMessage message = As2ConnectionConfig.buildSendConfig(new SelfConfig(context), partner,
                    new LicenseInfo(context), new TaskFeedConfig(context));
            message.setRestartOption("");
            message.setRestartDirectory(partner.getRestartDir());
            message.setFilePath(po.getPath());
            message.setFileName("po.edi");
            message.setContentType("application/edi-x12");
            try {
                // The cut makes the send fail with ConnectorRuntimeException; finishing without it
                // fails the test.
                message.send();
                fail("the cut send did not fail");
            } catch (ConnectorRuntimeException expected) {
            }
            // B keeps the partial body under A's Restart folder, in a file named by the message's
            // etag, holding exactly the bytes it read.
            assertEquals(20000, new File(profilesB, "AcmeA/Restart/" + message.getEtag()).length());

            // Resends by etag and file name, so B can add the rest to what it kept.
            List<RSBItem> items = run("belvomex.as2ops.RestartFile", "selffeed=belvomex.as2ops.SendReceiveTest$SelfA",
                    "partnerfeed=belvomex.as2profileops.GetPartner", "orgname=BetaB", "datadir=" + profilesA,
                    "etag=" + message.getEtag(), "filename=po.edi");

            assertEquals("2", items.get(0).getAttr("as2:result"));
            // The whole text must arrive, with the cut part and the resent rest joined in order.
            assertArrayEquals(text.toString().getBytes(), Files.readAllBytes(new File(incoming, "po.edi").toPath()));
            assertTrue(new File(profilesA, "BetaB/Sent/po.edi").exists());
        } finally {
            b.stop();
        }
    }

    /** The request with its body cut after cut[0] bytes, as when the connection is lost. */
    private static HttpServletRequest cutAfter(HttpServletRequest request, int[] cut) {
        // Only the request body is replaced; headers and the rest of the request come from the
        // original.
        return new HttpServletRequestWrapper(request) {
            public ServletInputStream getInputStream() throws IOException {
                ServletInputStream body = super.getInputStream();
                return new ServletInputStream() {
                    public int read() throws IOException {
                        // Checks before reading: reads 1 to 20000 see 20000 down to 1 and pass,
                        // read 20001 sees 0 and throws, leaving the counter at -1.
                        if (cut[0]-- <= 0)
                            throw new IOException("connection lost");
                        return body.read();
                    }

                    public boolean isFinished() {
                        return false;
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setReadListener(ReadListener listener) {
                    }
                };
            }
        };
    }
}
