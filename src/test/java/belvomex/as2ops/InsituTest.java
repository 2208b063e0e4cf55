/*
 * Runs in-situ AS2 cases end to end between participant A, which sends, and participant B, which
 * receives. participants gives each side a folder with req, out, old and payload subfolders plus a
 * configuration folder, puts the payload in A's payload folder and starts two host servers on free
 * ports: B's InsituReceiveFile at /insitu and A's InsituAsyncMDN at /mdn. A test writes the CASE
 * template into both req folders, runs InsituPoll for A in this thread, waits through finished for
 * the served side's last log line, and then reads the result files in out. Passing results appear
 * as empty files named by ResponseID with _P, failures as _N files holding the reason, and uploads
 * as .uld files; absent files read as null. stopServers stops both servers after every test.
 */
package belvomex.as2ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import PelvaLix.CertificateCreator;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBHost;
import belvomex.RSBItem;

/**
 * In-situ test cases between A (the originator) and B (the recipient), each with its own in-situ
 * folder (req, out, old, payload) and configuration folder: A polls its request folder and sends,
 * the host serves B InsituReceiveFile and A InsituAsyncMDN on free local ports. Both get the same
 * case file.
 */
public class InsituTest {
    /**
     * Shared by the whole class so each key pair is generated once and reused by later tests.
     */
    @ClassRule
    public static TemporaryFolder certs = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Template with three %s slots filled in order by writeCase: the HTTP URL, the PayloadSecurity
     * element and the MDN element. Each ResponseID (S1 to S7 for A, R1 to R10 for B) names a
     * result file in that side's out folder; S7 is asked for only WhenFailed.
     */
    private static final String CASE = "<?xml version='1.0'?>\n<InSituTestRequest>\n"
            + " <Description><Reason Protocol='AS2'/></Description>\n"
            + " <Transmission>\n  <Payload Type='XML' Filename='order.xml'/>\n"
            + "  <Originator ParticipantID='A'/>\n  <Recipient ParticipantID='B'/>\n"
            + "  <Settings>\n   <Transport><HTTP URL='%s'/></Transport>\n   %s\n   %s\n"
            + "   <Headers AS2-From='A' AS2-To='B'/>\n  </Settings>\n </Transmission>\n"
            + " <Instructions>\n"
            + "  <Send ParticipantID='A' DataType='Payload'>\n"
            + "   <Report ParticipantID='A' Requirement='Always' ResponseID='S1'/>\n"
            + "   <Upload ParticipantID='A' Requirement='Always' ResponseID='S2' Format='Transport'/>\n"
            + "   <Upload ParticipantID='A' Requirement='WhenFailed' ResponseID='S7' Format='Payload'/>\n"
            + "  </Send>\n"
            + "  <Receive ParticipantID='A' DataType='MDN'>\n"
            + "   <Report ParticipantID='A' Requirement='Always' ResponseID='S3'/>\n"
            + "   <Upload ParticipantID='A' Requirement='Always' ResponseID='S4' Format='Transport'/>\n"
            + "   <Verify ParticipantID='A' Requirement='Always' ResponseID='S6' VerificationAspect='Signature'/>\n"
            + "  </Receive>\n"
            + "  <EvaluateTest ParticipantID='A' Requirement='Always' ResponseID='S5'/>\n"
            + "  <Receive ParticipantID='B' DataType='Payload'>\n"
            + "   <Report ParticipantID='B' Requirement='Always' ResponseID='R1'/>\n"
            + "   <Upload ParticipantID='B' Requirement='Always' ResponseID='R2' Format='Payload'/>\n"
            + "   <Upload ParticipantID='B' Requirement='Always' ResponseID='R3' Format='Transport'/>\n"
            + "   <Verify ParticipantID='B' Requirement='Always' ResponseID='R7' VerificationAspect='Encryption'/>\n"
            + "   <Verify ParticipantID='B' Requirement='Always' ResponseID='R8' VerificationAspect='Signature'/>\n"
            + "   <Verify ParticipantID='B' Requirement='Always' ResponseID='R9' VerificationAspect='Compression'/>\n"
            + "   <Verify ParticipantID='B' Requirement='Always' ResponseID='R10' VerificationAspect='Content-Disposition'/>\n"
            + "  </Receive>\n"
            + "  <Send ParticipantID='B' DataType='MDN'>\n"
            + "   <Report ParticipantID='B' Requirement='Always' ResponseID='R4'/>\n"
            + "   <Upload ParticipantID='B' Requirement='Always' ResponseID='R5' Format='Transport'/>\n"
            + "  </Send>\n"
            + "  <EvaluateTest ParticipantID='B' Requirement='Always' ResponseID='R6'/>\n"
            + " </Instructions>\n</InSituTestRequest>\n";

    private static final String PLAIN = "<PayloadSecurity Compression='false' Signed='false' Encrypted='false'/>";
    private static final String SYNC_MDN = "<MDN Signed='false' Sync='true'/>";

    /**
     * Compared byte for byte with what B uploads as R2 and with A's S7 failure upload.
     */
    private static final String PAYLOAD = "<order id='7'/>";

    private File a;
    private File b;
    private File cfgA;
    private File cfgB;
    /**
     * receiver serves B at /insitu and mdnReceiver serves A at /mdn; url is B's endpoint as
     * written into the case.
     */
    private Server receiver;
    private Server mdnReceiver;
    private String url;

    /** A key pair: name.pfx (password "secret") and name.cer in the certificate folder. */
    private static File cert(String name) throws RSBException {
        // The .cer file marks a pair already made; the .pfx is written beside it in the same
        // folder.
        File cer = new File(certs.getRoot(), name + ".cer");
        if (!cer.exists()) {
            CertificateCreator creator = new CertificateCreator();
            creator.setMode(2);
            creator.setPfxPath(new File(certs.getRoot(), name + ".pfx").getPath());
            creator.setPassword("secret");
            creator.setOption("CertKeyLength=1024");
            creator.generate("CN=" + name, name.charAt(0));
            creator.writeCertificate(cer.getPath());
        }
        return cer;
    }

    private static Server serve(String path, String operation, String id, File config, File insitu) throws Exception {
        // "0" asks the host for a free port; urlOf reads the port it got from the first connector.
        return RSBHost.start(new String[] {"0", path + "=belvomex.as2ops." + operation, "id=" + id,
                "configdir=" + config.getPath(), "insitudir=" + insitu.getPath()});
    }

    private static String urlOf(Server server, String path) {
        // Valid only after the server has started, which RSBHost.start has done by the time it
        // returns.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    private static File insituDir(File root) {
        for (String sub : new String[] {"req", "out", "old", "payload"}) {
            // The four folders the in-situ operations read from and write to; mkdirs also makes
            // the root when needed.
            new File(root, sub).mkdirs();
        }
        return root;
    }

    /** Writes the case into both request folders. */
    private void writeCase(String target, String security, String mdn) throws Exception {
        // One byte array for both sides, so A and B read exactly the same case file.
        byte[] xml = String.format(CASE, target, security, mdn).getBytes("US-ASCII");
        Files.write(new File(a, "req/case.xml").toPath(), xml);
        Files.write(new File(b, "req/case.xml").toPath(), xml);
    }

    /**
     * Runs A's poll with the same id, configdir and insitudir values the served A side is started
     * with.
     */
    private List<RSBItem> poll() throws RSBException {
        RSBItem input = new RSBItem();
        input.setAttr("id", "A");
        input.setAttr("configdir", cfgA.getPath());
        input.setAttr("insitudir", a.getPath());
        List<RSBItem> items = new ArrayList<>();
        RSBContext.run("belvomex.as2ops.InsituPoll", input, items::add, null);
        return items;
    }

    /** The text of a result file, or null when it was not written. */
    private static String read(File dir, String name) throws Exception {
        File file = new File(dir, "out/" + name);
        // Returning null instead of empty text tells "not written" apart from a passing result,
        // which is an empty file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "US-ASCII") : null;
    }

    /**
     * The in-situ log of a side once it holds the line a served operation ends with: the served
     * side writes its last results after it has answered.
     */
    private static String finished(File dir, String last) throws Exception {
        File log = new File(dir, "insitulog");
        String text = "";
        // Re-reads the log up to 100 times, 100 ms apart, about 10 seconds; on timeout it returns
        // the last text without failing, so callers must check the results themselves.
        for (int i = 0; i < 100 && !text.contains(last); i++) {
            Thread.sleep(100);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), "US-ASCII") : "";
        }
        return text;
    }

    @Before
    public void participants() throws Exception {
        // Fresh folders and servers per test, so no result or archived case carries over between
        // tests.
        a = insituDir(tmp.newFolder("A"));
        b = insituDir(tmp.newFolder("B"));
        cfgA = tmp.newFolder("cfgA");
        cfgB = tmp.newFolder("cfgB");
        // The file name matches Filename='order.xml' in CASE, where A takes the payload to send.
        Files.write(new File(a, "payload/order.xml").toPath(), PAYLOAD.getBytes("US-ASCII"));
        receiver = serve("/insitu", "InsituReceiveFile", "B", cfgB, b);
        mdnReceiver = serve("/mdn", "InsituAsyncMDN", "A", cfgA, a);
        url = urlOf(receiver, "/insitu");
    }

    @After
    public void stopServers() throws Exception {
        receiver.stop();
        mdnReceiver.stop();
    }

    /** A sync MDN case: both sides write their results and archive the case. */
    @Test
    public void pollSendsCaseToServedReceiver() throws Exception {
        writeCase(url, PLAIN, SYNC_MDN);

        List<RSBItem> items = poll();
        // B writes its last results after it has answered A, so its files are read only once its
        // log ends with this line.
        finished(b, "Receive finished.");

        // One entry, numbered 1, for the single case file.
        assertEquals("1 case.xml\r\n", items.get(0).getAttr("as2:log", 1));
        assertEquals("", read(a, "S1_P.sts"));
        // S2 is the transport form of A's message, starting with its AS2 headers.
        assertTrue(read(a, "S2.uld").startsWith("AS2-To: B\r\nAS2-From: A\r\n"));
        assertEquals("", read(a, "S3.sts"));
        assertTrue(read(a, "S4.uld").contains("AS2-From: B"));
        assertEquals("", read(a, "S5_P.sts"));
        // S7 is WhenFailed, so a successful send leaves no file.
        assertEquals(null, read(a, "S7.uld"));
        assertTrue(new File(a, "old/case.xml").exists());
        // insitu-poll.dat holds the name of the case that was sent.
        assertEquals("case.xml", new String(Files.readAllBytes(new File(a, "insitu-poll.dat").toPath())));

        assertEquals("", read(b, "R1.sts"));
        assertEquals(PAYLOAD, read(b, "R2.uld"));
        // With PLAIN security the payload follows the blank line that ends the headers, as plain
        // text.
        assertTrue(read(b, "R3.uld").contains("\r\n\r\n" + PAYLOAD));
        assertTrue(read(b, "R3.uld").contains("Content-Type: application/xml; name=\"order.xml\"\r\n"));
        assertEquals("", read(b, "R4_P.sts"));
        // R5 is B's MDN as sent, starting with the request line and then B's AS2-From header.
        assertTrue(read(b, "R5.uld").startsWith("POST /insitu HTTP/1.1\r\nAS2-From: B\r\n"));
        assertEquals("", read(b, "R6_P.sts"));
        assertEquals("", read(b, "R10_P.sts"));
        assertTrue(new File(b, "old/case.xml").exists());
    }

    /** Each case of a poll adds its own lines to the in-situ log, once. */
    @Test
    public void pollOfTwoCasesLogsEachOnce() throws Exception {
        writeCase(url, PLAIN, SYNC_MDN);
        // The second case goes only into A's request folder; B's folder keeps case.xml alone.
        Files.copy(new File(a, "req/case.xml").toPath(), new File(a, "req/case2.xml").toPath());

        poll();

        String log = new String(Files.readAllBytes(new File(a, "insitulog").toPath()), "US-ASCII");
        // split gives n+1 pieces for n matches when text follows the last one, so two loads give 3
        // pieces and 2; trailing empty pieces are dropped, which would undercount a match at the
        // very end.
        assertEquals(log, 2, log.split("Insitu send loaded").length - 1);
    }

    /**
     * B's receive instructions ask for no upload and A's case has no instructions for the MDN: the
     * results of both sides are written all the same.
     */
    @Test
    public void missingInstructionsStillWriteResults() throws Exception {
        // The first pattern removes B's R2 and R3 upload lines; the second, with (?s) so "." also
        // matches newlines, removes A's whole MDN Receive block, and the lazy .*? stops at its
        // first </Receive>.
        String xml = String.format(CASE, url, PLAIN, SYNC_MDN).replaceAll("   <Upload[^\n]*'R[23]'[^\n]*\n", "")
                .replaceAll("(?s)  <Receive ParticipantID='A'.*?</Receive>\n", "");
        Files.write(new File(a, "req/case.xml").toPath(), xml.getBytes("US-ASCII"));
        Files.write(new File(b, "req/case.xml").toPath(), xml.getBytes("US-ASCII"));

        poll();
        finished(b, "Receive finished.");

        assertEquals("", read(a, "S5_P.sts"));
        assertEquals("", read(b, "R10_P.sts"));
        assertEquals("", read(b, "R6_P.sts"));
    }

    /** The async MDN is posted to A's served InsituAsyncMDN, which finishes A's side of the case. */
    @Test
    public void asyncMdnCompletesCase() throws Exception {
        String mdnUrl = urlOf(mdnReceiver, "/mdn");
        // A's configuration names its served /mdn endpoint as the address for asynchronous MDNs.
        Files.write(new File(cfgA, "me.cfg").toPath(), ("<MyInfo><AsyncMDNUrl>" + mdnUrl + "</AsyncMDNUrl></MyInfo>").getBytes());
        // Sync='false' with this delivery option makes B post the MDN to A's served InsituAsyncMDN
        // instead of answering in the same request.
        writeCase(url, PLAIN, "<MDN Signed='false' Sync='false' Receipt-Delivery-Option='" + mdnUrl + "'/>");

        poll();
        // A's side of the case finishes on the served InsituAsyncMDN, so A's log is awaited as
        // well as B's.
        String log = finished(a, "Receive Async MDN finished.");
        finished(b, "Receive finished.");

        assertFalse(log, log.contains("***BEGIN ERROR***"));

        assertEquals("", read(a, "S1_P.sts"));
        assertEquals("", read(a, "S3.sts"));
        // S4 is the MDN as B posted it to A's /mdn path.
        assertTrue(read(a, "S4.uld").startsWith("POST /mdn HTTP/1.1\r\n"));
        assertEquals("", read(a, "S5_P.sts"));
        assertTrue(new File(a, "old/case.xml").exists());
        assertEquals("", read(b, "R6_P.sts"));
    }

    private void writeSecuredCase() throws Exception {
        // B's certificate encrypts with 3DES, A's signs with SHA-256, and B signs the MDN.
        writeCase(url, "<PayloadSecurity Compression='true' Signed='true' Encrypted='true'>"
                + "<Encryption><SymmetricAlgorithm Name='3DES'/><EncryptionCertificate Filename='b.cer'/></Encryption>"
                + "<Signature><HashAlgorithm Name='SHA-256'/><SigningCertificate Filename='a.cer'/></Signature>"
                + "</PayloadSecurity>",
                "<MDN Signed='true' Sync='true'><SigningCertificate Filename='b.cer'/></MDN>");
        // Pairs of certificate name and the configuration folder of the side that owns its private
        // key.
        String[][] sides = {{"a", cfgA.getPath()}, {"b", cfgB.getPath()}};
        for (String[] side : sides) {
            File cer = cert(side[0]);
            // Files.copy without options throws if the target exists, which holds because the
            // configuration folders are fresh per test.
            Files.copy(new File(certs.getRoot(), side[0] + ".pfx").toPath(), new File(side[1], side[0] + ".pfx").toPath());
            // me.cfg names the copied .pfx relative to its folder, with the password cert uses
            // when making it.
            Files.write(new File(side[1], "me.cfg").toPath(), ("<MyInfo><EncryptionCert>" + side[0] + ".pfx</EncryptionCert>"
                    + "<EncryptionCertPassword>secret</EncryptionCertPassword><EncryptionCertSubject>*</EncryptionCertSubject>"
                    + "</MyInfo>").getBytes());
            for (File dir : new File[] {a, b}) {
                // Both public certificates go into both request folders, so each side can use the
                // Filename values in the case.
                Files.copy(cer.toPath(), new File(dir, "req/" + side[0] + ".cer").toPath());
            }
        }
    }

    /** Signed, encrypted and compressed, with a signed MDN: every verification passes. */
    @Test
    public void receiverVerifiesSecuredPayload() throws Exception {
        writeSecuredCase();

        poll();
        finished(b, "Receive finished.");

        assertEquals(PAYLOAD, read(b, "R2.uld"));
        // R7 to R10 and R6 all passed, so each must exist as an empty _P file.
        for (String pass : new String[] {"R7_P", "R8_P", "R9_P", "R10_P", "R6_P"}) {
            assertEquals(pass, "", read(b, pass + ".sts"));
        }
        assertEquals("", read(a, "S6_P.sts"));
        assertEquals("", read(a, "S5_P.sts"));
    }

    /**
     * B checks A's signature with another certificate: B's signature and evaluation results fail
     * with the reason, A gets an error MDN, and the payload is marked failed.
     */
    @Test
    public void wrongSignerCertificateFailsBothSides() throws Exception {
        writeSecuredCase();
        // B now holds c's certificate as a.cer; REPLACE_EXISTING is needed because
        // writeSecuredCase already put the real a.cer there.
        Files.copy(cert("c").toPath(), new File(b, "req/a.cer").toPath(), StandardCopyOption.REPLACE_EXISTING);

        poll();
        finished(b, "Receive finished.");

        assertTrue(read(b, "R8_N.sts").contains("not signed with a trusted certificate"));
        assertTrue(read(b, "R6_N.sts").startsWith("Receive failed: "));
        // The payload upload is not written when the signature check fails.
        assertEquals(null, read(b, "R2.uld"));
        assertEquals("MDN Error: Authentication failed.", read(a, "S5_N.sts"));
        assertEquals(null, read(a, "S1_P.sts"));
        // The failed payload is renamed with the .failed.1 suffix.
        assertTrue(new File(a, "payload/order.xml.failed.1").exists());
    }

    /** Nothing answers at the URL: the WhenFailed upload and the failed evaluation are written. */
    @Test
    public void failedSendWritesFailureResults() throws Exception {
        // Stopped before the case is written, so url points at a port with nothing answering.
        receiver.stop();
        writeCase(url, PLAIN, SYNC_MDN);

        poll();

        assertFalse(read(a, "S5_N.sts").isEmpty());
        assertEquals(PAYLOAD, read(a, "S7.uld"));
        assertEquals(null, read(a, "S1_P.sts"));
        assertTrue(new File(a, "old/case.xml").exists());
        assertTrue(new File(a, "payload/order.xml.failed.1").exists());
    }

    /** A .kill file fails a case that was sent already and archives it with the kill file. */
    @Test
    public void killFileFailsCase() throws Exception {
        writeCase(url, PLAIN, SYNC_MDN);
        // Marks case.xml as sent already, so the poll treats it as an open case that the .kill
        // file can fail.
        Files.write(new File(a, "insitu-poll.dat").toPath(), "case.xml".getBytes());
        new File(a, "req/case.kill").createNewFile();

        poll();

        assertEquals("Test failed in response to .kill file.", read(a, "S5_N.sts"));
        assertTrue(new File(a, "old/case.xml").exists());
        assertTrue(new File(a, "old/case.kill").exists());
        // B never got the case, so its request folder is left as it was.
        assertFalse(new File(b, "old/case.xml").exists());
    }
}
