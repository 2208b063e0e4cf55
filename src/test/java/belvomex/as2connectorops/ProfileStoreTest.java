/*
 * Runs the profile store operations in-process with RSBContext.run against a data directory that
 * each test gets through the rsb.datadir system property. dataDir makes data/profiles in a
 * temporary folder before pointing the property at data, and restore puts the earlier value back
 * after every test. run turns "name=value" strings into one input item and collects every item the
 * operation emits; single, names and failure then check or reshape those results. The tests cover
 * the self profile, partner folders and their encoded names, an optional SQLite cache chosen with
 * conn, the XML of info(), and localSettings.
 */
package belvomex.as2connectorops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import PelvaLix.DatabaseQueries;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.as2profileops.GetPartner;
import belvomex.as2profileops.SetPartner;
import belvomex.as2profileops.SetSelf;

/**
 * The profile store jobs (as2profile* wrappers, no licence check) on a fresh data directory whose
 * profiles folder is made first, as on an install.
 */
public class ProfileStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Value of rsb.datadir before the test, or null when it was unset; restore needs the null case
     * because System.setProperty rejects a null value.
     */
    private String oldDataDir;
    private File profiles;

    @Before
    public void dataDir() throws Exception {
        oldDataDir = System.getProperty("rsb.datadir");
        File data = tmp.newFolder("data");
        profiles = new File(data, "profiles");
        // mkdir returns false when the folder already exists or cannot be made, so the assertion
        // guarantees an empty profiles folder exists before any operation runs.
        assertTrue(profiles.mkdir());
        System.setProperty("rsb.datadir", data.getPath());
    }

    @After
    public void restore() {
        // Clearing instead of setting keeps later tests from seeing this test's temporary path.
        if (oldDataDir == null) {
            System.clearProperty("rsb.datadir");
        } else {
            System.setProperty("rsb.datadir", oldDataDir);
        }
    }

    private static List<RSBItem> run(String operation, String... inputs) throws RSBException {
        RSBItem input = new RSBItem();
        for (String nv : inputs) {
            input.setAttr(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        }
        List<RSBItem> items = new ArrayList<>();
        // Every emitted item goes into the list through items::add, in the order the operation
        // emits them.
        RSBContext.run(operation, input, items::add, null);
        return items;
    }

    /**
     * Fails the test unless the operation emitted exactly one item.
     */
    private static RSBItem single(List<RSBItem> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }

    /**
     * A sorted set, so the comparison ignores listing order and repeated names collapse into one.
     */
    private static TreeSet<String> names(List<RSBItem> items) {
        TreeSet<String> names = new TreeSet<>();
        for (RSBItem item : items) {
            names.add(item.getAttr("a2p:orgname"));
        }
        return names;
    }

    /**
     * Returns the exception so callers can compare its text; the return after fail only satisfies
     * the compiler, since fail throws.
     */
    private static RSBException failure(String operation, String... inputs) {
        try {
            run(operation, inputs);
        } catch (RSBException ex) {
            return ex;
        }
        fail(operation + " did not fail");
        return null;
    }

    @Test
    public void selfProfileSetThenGet() throws Exception {
        // SOCKS5 is stored as a number in the file and read back in lower case; the header name
        // and value pair ends up as an element named after the header.
        single(run("as2profileSetSelf", "orgname=MyCompany", "email=as2@my.example", "fwtype=SOCKS5", "pxauthscheme=ntlm",
                "headername#=X-Dept", "headervalue#=Sales", "certpfx=me.pfx", "publiccert=missing.cer"));
        // ISO-8859-1 maps every byte to one char, so the file text can be searched whatever bytes
        // it holds.
        String cfg = new String(Files.readAllBytes(new File(profiles, "me.cfg").toPath()), StandardCharsets.ISO_8859_1);
        // Passing cfg as the message shows the whole file when the check fails.
        assertTrue(cfg, cfg.contains("<FirewallType>3</FirewallType>") && cfg.contains("<Header_X-Dept>Sales</Header_X-Dept>"));

        // a certificate named relative to the profile folder comes back as its full path once it is there
        assertTrue(new File(profiles, "me.pfx").createNewFile());
        // me.pfx now exists under profiles, so certpfx comes back as its full path; missing.cer
        // does not exist and comes back as it was given.
        RSBItem self = single(run("as2profileGetSelf"));
        assertEquals("MyCompany", self.getAttr("a2p:orgname"));
        assertEquals("as2@my.example", self.getAttr("a2p:email"));
        assertEquals("socks5", self.getAttr("a2p:fwtype"));
        assertEquals("ntlm", self.getAttr("a2p:pxauthscheme"));
        assertEquals("X-Dept", self.getAttr("a2p:headername"));
        assertEquals("Sales", self.getAttr("a2p:headervalue"));
        assertEquals(new File(profiles, "me.pfx").getPath(), self.getAttr("a2p:certpfx"));
        assertEquals("missing.cer", self.getAttr("a2p:publiccert"));
    }

    @Test
    public void partnerFoldersSetListGetDelete() throws Exception {
        // neworgname alone creates the partner, and the emitted item names it under a2p:orgname.
        assertEquals("PartnerA", single(run("as2profileSetPartner", "neworgname=PartnerA", "url=http://127.0.0.1:4080/as2",
                "automationenabled=true")).getAttr("a2p:orgname"));
        single(run("as2profileSetPartner", "neworgname=Partner B", "friendlyname=Bee"));
        // Each of the six subfolders must exist for a new partner, and a name with a space is kept
        // as the folder name.
        for (String sub : new String[] {"Incoming", "Logs", "Outgoing", "Pending", "PendingInfo", "Sent"}) {
            assertTrue(sub, new File(profiles, "Partner B/" + sub).isDirectory());
        }
        // Partner B has no automation setting: it is listed all the same
        assertEquals(new TreeSet<>(Arrays.asList("PartnerA", "Partner B")), names(run("as2profileListPartners")));

        // orgname and neworgname both set to the same name update the partner in place;
        // automationenabled is not passed here and must survive from the first call.
        single(run("as2profileSetPartner", "orgname=PartnerA", "neworgname=PartnerA", "url=http://127.0.0.1:5080/as2"));
        RSBItem a = single(run("as2profileGetPartner", "orgname=PartnerA"));
        assertEquals("http://127.0.0.1:5080/as2", a.getAttr("a2p:url"));
        assertEquals("true", a.getAttr("a2p:automationenabled"));
        // No friendlyname was ever given for PartnerA, so the test expects the partner's name in
        // its place.
        assertEquals("PartnerA", a.getAttr("a2p:friendlyname"));
        // Compared with the canonical path, which resolves links and relative parts, so a
        // temporary folder reached through a link still matches.
        assertEquals(new File(profiles, "PartnerA/Incoming").getCanonicalPath(), a.getAttr("a2p:dirincoming"));

        // Success is reported as the string "True" with a capital T.
        assertEquals("True", single(run("as2profileDeletePartner", "orgname=PartnerA")).getAttr("a2p:success"));
        assertFalse(new File(profiles, "PartnerA").exists());
        assertEquals(new TreeSet<>(Arrays.asList("Partner B")), names(run("as2profileListPartners")));
    }

    @Test
    public void partnerNameMissingOrUnknown() throws Exception {
        RSBException ex = failure("as2profileGetPartner");
        // With no name the expected text comes from toString, which includes the
        // "[a2p:GetPartner]" prefix; the unknown-name case below uses getMessage.
        assertEquals("[a2p:GetPartner] Partner name not specified.", ex.toString());
        ex = failure("as2profileGetPartner", "orgname=Nobody");
        assertEquals("Cannot load partner profile. No such partner. [Nobody] Directory expected [Nobody]", ex.getMessage());

        // Without a name SetPartner does not throw: it emits one item with a warning and no
        // orgname, and makes no folder.
        RSBItem set = single(run("as2profileSetPartner", "url=http://127.0.0.1:4080/as2"));
        assertEquals("The AS2 Identifier must be set", set.getAttr("a2p:warning"));
        assertNull(set.getAttr("a2p:orgname"));
        assertEquals(0, profiles.list().length);
    }

    /** Names become folder names through percent encoding, and the listing decodes them back. */
    @Test
    public void partnerNamesAndValuesWithSpecialCharacters() throws Exception {
        // Each name holds a character that cannot stand as-is in a folder name, or a percent sign,
        // or a non-ASCII letter.
        String[] orgs = {"a/b", "x*", "v1.", "50% off", "\u00dcber"};
        for (String org : orgs) {
            single(run("as2profileSetPartner", "neworgname=" + org, "friendlyname=R&D <Caf\u00e9>"));
        }
        assertEquals(new TreeSet<>(Arrays.asList("a%2Fb", "x%2a", "v1%2E", "50%25 off", "%DCber")),
                new TreeSet<>(Arrays.asList(profiles.list())));
        // The listing gives the decoded names back, equal to the originals.
        assertEquals(new TreeSet<>(Arrays.asList(orgs)), names(run("as2profileListPartners")));
        String cfg = new String(Files.readAllBytes(new File(profiles, "x%2a/partner.cfg").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(cfg, cfg.contains("<FriendlyName>R&amp;D &lt;Caf&#233;&gt;</FriendlyName>"));
        // The partner is looked up by its decoded name, not its folder name.
        assertEquals("R&D <Caf\u00e9>", single(run("as2profileGetPartner", "orgname=\u00dcber")).getAttr("a2p:friendlyname"));
    }

    /** With conn, the partners/properties tables follow the folders once ListPartners has made them. */
    @Test
    public void sqliteCacheKeptInStep() throws Exception {
        // partners.db sits in the data directory beside the profiles folder.
        String db = new File(profiles.getParentFile(), "partners.db").getPath();
        single(run("as2profileSetPartner", "conn=" + db, "neworgname=PartnerA"));
        single(run("as2profileSetPartner", "conn=" + db, "neworgname=Partner B", "friendlyname=Bee"));
        // Per the method's comment the tables exist only once ListPartners has run with conn, so
        // the row count is checked after this call.
        assertEquals(2, run("as2profileListPartners", "conn=" + db).size());
        // A context with null arguments, used here only to run queries against the database file.
        RSBContext ctx = new RSBContext(null, null, null);
        assertEquals(2, DatabaseQueries.runQuery(ctx, db, "SELECT * FROM partners", 1).length);

        // The update with conn must rewrite the FriendlyName row in the properties table as well
        // as the file.
        single(run("as2profileSetPartner", "conn=" + db, "orgname=Partner B", "neworgname=Partner B", "friendlyname=Bee 2"));
        assertEquals("Bee 2", DatabaseQueries.runQuery(ctx, db,
                "SELECT value FROM properties WHERE partner='Partner B' AND name='FriendlyName'", 1)[0].getAttr("value"));
        List<RSBItem> cached = run("as2profileListPartners", "conn=" + db);
        // The test relies on Partner B coming first; in plain string order "Partner B" precedes
        // "PartnerA" because a space (32) sorts before 'A' (65).
        assertEquals("Bee 2", cached.get(0).getAttr("a2p:friendlyname"));

        single(run("as2profileDeletePartner", "conn=" + db, "orgname=PartnerA"));
        // Deleting with conn must remove the partner's rows from both tables, not only its folder.
        assertEquals(0, DatabaseQueries.runQuery(ctx, db, "SELECT * FROM partners WHERE name='PartnerA'", 1).length);
        assertEquals(0, DatabaseQueries.runQuery(ctx, db, "SELECT * FROM properties WHERE partner='PartnerA'", 1).length);
        // With conn an unknown partner gives this message instead of the folder-based one shown in
        // partnerNameMissingOrUnknown.
        assertEquals("The partner 'PartnerA' doesn't exist, please check the name and try again.",
                failure("as2profileGetPartner", "conn=" + db, "orgname=PartnerA").getMessage());

        // a failed properties write leaves the row of the partner being updated in place
        DatabaseQueries.runQuery(ctx, db, "CREATE TRIGGER full BEFORE INSERT ON properties BEGIN SELECT RAISE(ABORT, 'disk full'); END", 1);
        // The failed write comes back as a warning on the emitted item, not as an exception, and
        // the warning ends with the database's message in parentheses.
        String warning = single(run("as2profileSetPartner", "conn=" + db, "orgname=Partner B", "neworgname=Partner B",
                "friendlyname=Bee 3")).getAttr("a2p:warning");
        assertTrue(warning, warning.endsWith("(disk full)"));
        // The partners row of Partner B must still be there after the failed properties write.
        assertEquals(1, DatabaseQueries.runQuery(ctx, db, "SELECT * FROM partners WHERE name='Partner B'", 1).length);
    }

    /** The host reads each operation's info() as XML, and SetSelf stores an input under the name it declares there. */
    @Test
    public void infoIsWellFormedAndDeclaresTheInputsRead() throws Exception {
        // parse throws on XML that is not well formed, so the bare parse calls are the checks for
        // GetPartner and SetPartner.
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        parser.parse(new InputSource(new StringReader(new GetPartner().info())));
        parser.parse(new InputSource(new StringReader(new SetPartner().info())));
        NodeList inputs = parser.parse(new InputSource(new StringReader(new SetSelf().info()))).getElementsByTagName("input");
        String name = null;
        for (int i = 0; i < inputs.getLength(); i++) {
            // Picks the input whose desc starts with this text; when none matches, name stays null
            // and the input below becomes "null=ssl.cer".
            if (((Element) inputs.item(i)).getAttribute("desc").startsWith("Path for ssl server public")) {
                name = ((Element) inputs.item(i)).getAttribute("name");
            }
        }
        single(run("as2profileSetSelf", name + "=ssl.cer"));
        // The value set under the declared name must come back as a2p:sslpubliccert.
        assertEquals("ssl.cer", single(run("as2profileGetSelf")).getAttr("a2p:sslpubliccert"));
    }

    /** The licence check fails here, which localSettings reports as errorcode 0 and goes on. */
    @Test
    public void localSettingsMadeReadAndRewritten() throws Exception {
        // No LocalSettings.xml exists yet, so this first run creates it with defaults.
        RSBItem first = single(run("localSettings"));
        assertEquals("http://localhost:8181/as2/pub/sendall.rst", first.getAttr("fa:AutomatedSendUrl"));
        assertEquals("0", first.getAttr("fa:errorcode"));

        File file = new File(profiles, "LocalSettings.xml");
        String task = "<Task><Name>Cleanup</Name><RunInterval>3600</RunInterval></Task>";
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // Puts a task inside the Tasks element by plain text replacement, to check that later
        // rewrites keep it.
        Files.write(file.toPath(), xml.replace("<Tasks>", "<Tasks>" + task).getBytes(StandardCharsets.ISO_8859_1));
        // A prop: input sets a setting, which comes back under its lower-case name with the fa:
        // prefix.
        assertEquals("true", single(run("localSettings", "prop:LogDebug=true")).getAttr("fa:logdebug"));
        // task: inputs (RunTasks' LastRun stamps) are saved like prop: inputs
        run("localSettings", "task:Task_archivesent_LastRun=2026-01-02T03:04:05");
        // the tasks are written back as they were
        xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The task inserted above must still be inside Tasks after both rewrites.
        assertTrue(xml, xml.contains("<Tasks>" + task));

        RSBItem again = single(run("localSettings"));
        assertEquals("true", again.getAttr("fa:logdebug"));
        assertEquals("2026-01-02T03:04:05", again.getAttr("fa:Task_archivesent_LastRun"));
        assertEquals("http://localhost:8181/as2/pub/sendall.rst", again.getAttr("fa:automatedsendurl"));
        // The Tasks element is kept in the file but is not emitted as an attribute.
        assertNull(again.getAttr("fa:tasks"));
    }
}
