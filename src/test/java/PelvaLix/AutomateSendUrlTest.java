/*
 * Checks that FileProcessor.requestSslUrl trusts only the certificate file it is given, against a
 * local HTTPS server, and that testAutomateSendURL stops at the licence check. Certificates are
 * generated into the temporary folder, and the server's PFX key backs the TLS context. The server
 * is stopped in a finally block so a failed assertion does not leave it listening.
 */
package PelvaLix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The automation send URL test: testAutomateSendURL checks the licence and then requests the URL
 * over HTTPS trusting the automation certificate (FileProcessor.requestSslUrl).
 */
public class AutomateSendUrlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes name.pfx (password "secret") and name.cer into the temporary folder and returns their
     * shared base path without extension, so callers append ".pfx" or ".cer".
     */
    private String cert(String name) throws RSBException {
        CertificateCreator creator = new CertificateCreator();
        creator.setMode(2);
        creator.setPfxPath(new File(tmp.getRoot(), name + ".pfx").getPath());
        creator.setPassword("secret");
        creator.setOption("CertKeyLength=1024");
        creator.generate("CN=" + name, 1);
        creator.writeCertificate(new File(tmp.getRoot(), name + ".cer").getPath());
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void requestTrustsOnlyTheAutomationCertificate() throws Exception {
        String server = cert("server");
        // The server's PFX is loaded as PKCS12 with the same password it was written with; the TLS
        // context gets its key managers and no trust managers.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server + ".pfx")) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free loopback port, read back from getAddress for the URL.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            // The declared length 2 matches the body "OK".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/as2/pub/sendall.rst";

            // Succeeds because the certificate file given is the one the server presents.
            FileProcessor.requestSslUrl(url, server + ".cer");

            try {
                // With a certificate the server does not present, the request must fail, wrapped
                // as ConnectorRuntimeException whose message includes the PKIX path error.
                FileProcessor.requestSslUrl(url, cert("other") + ".cer");
                fail("a server with another certificate was trusted");
            } catch (ConnectorRuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("PKIX path building failed"));
            }
        } finally {
            https.stop(0);
        }

        RSBItem input = new RSBItem();
        // Port 1 on loopback is not the local server; the test expects the licence error, not a
        // connection error.
        input.setAttr("url", "https://127.0.0.1:1/");
        try {
            RSBContext.run("testAutomateSendURL", input, null, null);
            fail("the licence check passed");
        } catch (RSBException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Could not find a valid license"));
        }
    }
}
