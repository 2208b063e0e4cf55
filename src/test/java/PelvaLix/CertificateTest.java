/*
 * Generates a key pair and certificate with CertificateCreator in a temporary folder, then reads
 * them back through CertificateManager and KeyCertificate from each store kind: a PFX file (2), a
 * .cer file (8), PFX data (3) and certificate text (9). The create and verify helpers are shared
 * by the tests, but each test makes its own files under the TemporaryFolder rule, so no state
 * carries over between tests. Failures are checked by the code in ConnectorRuntimeException, or by
 * the message of RSBException for creator input.
 */
package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belvomex.RSBException;

/**
 * Creating a certificate and reading it back, the way the createCert and verifyCert operations
 * do after their licence check, and the certificate stores that the engine loads keys from.
 */
public class CertificateTest {
    /**
     * Uses S for the state and ends with E; the tests expect this exact text back as the subject,
     * and the subject-match test lowercases it and reverses its attribute order.
     */
    private static final String DN = "CN=Alice Co, O=Acme, OU=IT, L=Town, S=Bavaria, C=DE, E=as2@acme.example";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Subdirectories in the name are not created, so creatorInputChecks can point at a folder that
     * does not exist.
     */
    private String path(String name) {
        return new File(dir.getRoot(), name).getPath();
    }

    /**
     * As CreateCert: name.pfx with the password "secret", and name.cer beside it.
     */
    private CertificateCreator create(String name, String dn, int years) throws RSBException {
        CertificateCreator creator = new CertificateCreator();
        creator.setOption("UsePlatformSecurityAPI=false");
        creator.setMode(2);
        creator.setPfxPath(path(name + ".pfx"));
        creator.setPassword("secret");
        // The validity is given in days: 2 years gives 730, which createThenVerify expects to see
        // as 729 or 730 days from now.
        creator.setOption("CertValidityTime=" + years * 365);
        creator.setOption("CertKeyLength=1024");
        // 4711 is the serial number; 0 is rejected, as creatorInputChecks shows.
        creator.generate(dn, 4711);
        creator.writeCertificate(path(name + ".cer"));
        return creator;
    }

    /**
     * As VerifyCert: list the store, select "*"; gives the subject reported with a private key, the
     * selected subject and the expiration date.
     */
    private String[] verify(int storeType, String store, String password) {
        // A one-element array so the anonymous listener can assign to it; it keeps only the first
        // subject reported as selected and stays empty when none is.
        final String[] listed = { "" };
        CertificateManager certs = new CertificateManager(new CertificateListener() {
            public void onCertificate(byte[] cert, String subject, String detail, String state, boolean selected) {
                if (listed[0].length() == 0 && selected) {
                    listed[0] = subject;
                }
            }

            // Status callbacks are not needed for these checks.
            public void onCertificateStatus(byte[] cert, String subject, String detail, String state, int code, int count) {
            }
        });
        certs.setStoreType(storeType);
        certs.setStorePassword(password);
        certs.setStore(store);
        // Store type, password and store must be set first, because listing fires onCertificate
        // for that store.
        certs.listCertificates();
        certs.selectCertificate(storeType, store, password, "*");
        // The result is {subject from the listing, subject of the selected certificate, expiration
        // date text}.
        return new String[] { listed[0], certs.getSubject(), certs.getExpirationDate() };
    }

    @Test
    public void createThenVerify() throws Exception {
        create("station", DN, 2);

        String[] pfx = verify(2, path("station.pfx"), "secret");
        assertEquals(DN, pfx[0]);
        assertEquals(DN, pfx[1]);
        int days = As2Util.daysBetween(As2Util.parseDate(pfx[2]), As2Util.now());
        assertTrue("" + days, days >= 729 && days <= 730);

        // The same certificate as a .cer file, opened with an empty password.
        String[] cer = verify(8, path("station.cer"), "");
        assertEquals("", cer[0]); // no private key in the .cer
        assertEquals(DN, cer[1]);
        // Both stores hold one certificate, so the expiration dates match as text.
        assertEquals(pfx[2], cer[2]);

        try {
            // The wrong password leaves the PFX unopenable, giving 271.
            verify(2, path("station.pfx"), "wrong");
            fail();
        } catch (ConnectorRuntimeException e) {
            assertEquals(271, e.getCode());
        }

        // "S" is the state; the common name is the last attribute in the certificate.
        String name = new KeyCertificate(path("station.cer")).getCertificate().getSubjectX500Principal().getName();
        // Only a prefix is compared, so the rendering of the trailing E attribute is not part of
        // the check.
        assertTrue(name, name.startsWith("CN=Alice Co,O=Acme,OU=IT,L=Town,ST=Bavaria,C=DE,"));
    }

    @Test
    public void creatorInputChecks() throws Exception {
        try {
            // A creator with no settings still checks the serial number first and throws
            // RSBException.
            new CertificateCreator().generate(DN, 0); // CreateCert's fallback for a serial number that is not an integer
            fail();
        } catch (RSBException e) {
            assertTrue(e.getMessage().contains("serial number"));
        }
        try {
            // The .pfx cannot be written into a folder that does not exist, which gives 220.
            create("missing/dir/x", DN, 1);
            fail();
        } catch (ConnectorRuntimeException e) {
            assertEquals(220, e.getCode());
        }
    }

    /**
     * The stores createThenVerify does not load: PFX data (3) and certificate text (9); and a
     * subject selects by its attributes, in any order and case.
     */
    @Test
    public void pfxDataTextStoreAndSubjectMatch() throws Exception {
        create("station", DN, 1);
        byte[] pfx = Files.readAllBytes(new File(path("station.pfx")).toPath());
        String pem = new String(Files.readAllBytes(new File(path("station.cer")).toPath()), StandardCharsets.US_ASCII);

        assertTrue(new KeyCertificate(3, Base64.getMimeEncoder().encodeToString(pfx), "secret", "*").hasPrivateKey());
        assertEquals(DN, new KeyCertificate(9, pem, null, "*").getSubject());
        // The selector lists the same attributes lowercased and in reverse order, and still
        // matches.
        assertTrue(new KeyCertificate(2, path("station.pfx"), "secret",
                "e=as2@acme.example, c=de, s=bavaria, l=town, ou=it, o=acme, cn=alice co").hasPrivateKey());
    }

    @Test
    public void starSelectsTheFirstEntryWithAKey() throws Exception {
        create("other", "CN=Other", 1);
        KeyCertificate withKey = new KeyCertificate(2, path("other.pfx"), "secret", "*");
        create("station", DN, 1);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls initialises an empty keystore, which KeyStore requires before entries
        // can be set.
        store.load(null, null);
        // A certificate-only entry with no key, so "*" must pass over it.
        store.setCertificateEntry("first", new KeyCertificate(path("station.cer")).getCertificate());
        store.setKeyEntry("second", withKey.getPrivateKey(), "pw".toCharArray(), new Certificate[] { withKey.getCertificate() });
        try (FileOutputStream out = new FileOutputStream(path("two.pfx"))) {
            store.store(out, "pw".toCharArray());
        }
        // "*" skips the key-less station entry and selects CN=Other, the entry with the key.
        assertEquals("CN=Other", new KeyCertificate(2, path("two.pfx"), "pw", "*").getSubject());
        // Selecting by DN finds the certificate-only entry, which has no private key.
        assertFalse(new KeyCertificate(2, path("two.pfx"), "pw", DN).hasPrivateKey());
    }

    @Test
    public void storeErrorCodes() throws Exception {
        // A file with text that is not certificate data, for the 273 case.
        Files.write(new File(path("notes.txt")).toPath(), "not a certificate".getBytes());
        create("station", DN, 1);
        // VerifyCert words its message by these codes: 271 = the store could not be opened.
        Object[][] cases = {
                { 8, path("notes.txt"), null, "*", 273 },
                { 8, path("none.cer"), null, "*", 271 },
                { 9, "not a certificate", null, "*", 273 },
                { 2, path("none.pfx"), "secret", "*", 271 },
                { 3, "bm90IGEgcGZ4", "secret", "*", 271 },
                { 2, path("station.pfx"), "secret", "CN=Bob", 272 },
        };
        for (Object[] c : cases) {
            try {
                new KeyCertificate((Integer) c[0], (String) c[1], (String) c[2], (String) c[3]);
                // The message names the input that did not throw.
                fail(c[1].toString());
            } catch (ConnectorRuntimeException e) {
                assertEquals(c[1].toString(), c[4], e.getCode());
            }
        }
    }
}
