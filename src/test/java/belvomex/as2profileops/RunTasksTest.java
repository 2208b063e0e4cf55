/*
 * Tests the RunTasks operation on a partner folder that SetPartner creates in a temporary data
 * directory. Two nested operations play the local settings feed and the mail feed. RunTasks reads
 * task settings from Feed, sends task: updates back to it and mails through Mail. Both keep static
 * state that partner() resets before each test. task() seeds settings, file() makes files with set
 * modification times, and run() calls RunTasks and returns its a2p:result.
 */
package belvomex.as2profileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import PelvaLix.CertificateCreator;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * The maintenance tasks of the local settings feed, run on a partner's folders.
 */
public class RunTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A local settings feed: pushes the fa: settings, records the task: updates it is called with. */
    public static class Feed implements RSBOperation {
        /**
         * Static because the host makes Feed itself from its class name, so the test can reach it
         * only through the class; partner() replaces it before each test.
         */
        static RSBItem settings;
        static List<RSBItem> updates = new ArrayList<>();

        public String info() {
            return "<rsb:info desc='Local settings.'><ns prefix='fa' name='urn:test'/></rsb:info>";
        }

        public void exec(RSBContext context) throws RSBException {
            // An input with any task: attribute is an update and is recorded; any other call is a
            // read and gets the settings.
            if (context.getInputItem().listAttrs("task:*").length > 0) {
                updates.add(context.getInputItem());
            } else {
                // pushItem copies the item and prefixes each name without a colon with fa from
                // info(), so Task_archivesent_LastRun reaches RunTasks as
                // fa:Task_archivesent_LastRun.
                context.pushItem(null, settings);
            }
        }
    }

    /** A mail feed: records the subject of each mail. */
    public static class Mail implements RSBOperation {
        static List<String> subjects = new ArrayList<>();

        public String info() {
            return "<rsb:info desc='Mail.'/>";
        }

        public void exec(RSBContext context) throws RSBException {
            // Only the subject is kept; the other mail inputs are ignored.
            subjects.add(context.getInput("subject"));
        }
    }

    private File acme;

    @Before
    public void partner() throws Exception {
        RSBItem in = new RSBItem();
        in.setAttr("datadir", tmp.getRoot().getPath());
        in.setAttr("neworgname", "Acme");
        // The tests expect this call to create the partner's folders under datadir/Acme.
        RSBContext.run("belvomex.as2profileops.SetPartner", in, null, null);
        acme = new File(tmp.getRoot(), "Acme");
        Feed.settings = new RSBItem();
        Feed.updates.clear();
        Mail.subjects.clear();
    }

    /**
     * FileAge 86400000 ms is one day, and ArchiveScheme yyyy-MM-dd names the dated folders, so a
     * file modified 2024-03-05 is expected under a 2024-03-05 folder.
     */
    private static void task(String name, String lastRun, String interval) {
        Feed.settings.setAttr("Task_" + name + "_LastRun", lastRun);
        Feed.settings.setAttr("Task_" + name + "_RunInterval", interval);
        Feed.settings.setAttr("Task_" + name + "_FileAge", "86400000");
        Feed.settings.setAttr("Task_" + name + "_ArchiveScheme", "yyyy-MM-dd");
    }

    private static File file(File dir, String name, String modified) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes());
        if (modified != null)
            f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(modified).getTime());
        return f;
    }

    private String run() throws RSBException {
        RSBItem in = new RSBItem();
        in.setAttr("datadir", tmp.getRoot().getPath());
        in.setAttr("localsettingsfeed", Feed.class.getName());
        in.setAttr("mailfeed", Mail.class.getName());
        List<RSBItem> items = new ArrayList<>();
        // Pushed items are collected, and the result is read from the first one.
        RSBContext.run("belvomex.as2profileops.RunTasks", in, items::add, null);
        return items.get(0).getAttr("a2p:result");
    }

    /** Old Sent files go into a dated folder and new ones stay; logs go to Logs/<date>/Sent; LastRun is pushed back. */
    @Test
    public void archivesOldFilesAndStampsLastRun() throws Exception {
        // A LastRun in 2020 with interval 0 makes both tasks due on this run.
        task("archivesent", "2020-01-01T00:00:00", "0");
        task("archivelogs", "2020-01-01T00:00:00", "0");
        file(new File(acme, "Sent"), "old.edi", "2024-03-05 10:00");
        file(new File(acme, "Sent"), "new.edi", null);
        file(new File(acme, "Logs/Sent"), "old.log", "2024-03-05 10:00");

        assertEquals("True", run());
        assertTrue(new File(acme, "Sent/2024-03-05/old.edi").exists());
        assertTrue(new File(acme, "Sent/new.edi").exists());
        assertFalse(new File(acme, "Sent/old.edi").exists());
        assertTrue(new File(acme, "Logs/2024-03-05/Sent/old.log").exists());

        // the default tasks are added first, then the run's LastRun stamps go back to the feed
        assertEquals("604800000", Feed.updates.get(0).getAttr("task:Task_checkcertificate_RunInterval"));
        String stamped = Feed.updates.get(Feed.updates.size() - 1).getAttr("task:Task_archivesent_LastRun");
        assertTrue(stamped, stamped.compareTo("2020-01-01T00:00:00") > 0);
    }

    @Test
    public void taskNotDueLeavesFiles() throws Exception {
        // LastRun is now and the interval is one day, so the task is not due and old.edi stays in
        // Sent.
        task("archivesent", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()), "86400000");
        file(new File(acme, "Sent"), "old.edi", "2024-03-05 10:00");

        assertEquals("True", run());
        assertTrue(new File(acme, "Sent/old.edi").exists());
    }

    /** A self key that expires within 30 days is mailed to the admin. */
    @Test
    public void checkCertificateWarnsOfExpiringKey() throws Exception {
        // Builds self.pfx with password secret; SetSelf below registers it as the profile Station.
        CertificateCreator creator = new CertificateCreator();
        creator.setMode(2);
        creator.setPfxPath(new File(tmp.getRoot(), "self.pfx").getPath());
        creator.setPassword("secret");
        creator.setOption("CertValidityTime=10");
        creator.generate("CN=Station", 7);
        RSBItem in = new RSBItem();
        in.setAttr("datadir", tmp.getRoot().getPath());
        in.setAttr("orgname", "Station");
        in.setAttr("certpfx", "self.pfx");
        in.setAttr("certpassword", "secret");
        RSBContext.run("belvomex.as2profileops.SetSelf", in, null, null);
        // Notifying must be on, and checkcertificate due, for the warning mail to be sent.
        Feed.settings.setAttr("NotifyCertExpiry", "true");
        task("checkcertificate", "2020-01-01T00:00:00", "0");

        assertEquals("True", run());
        assertEquals(1, Mail.subjects.size());
        // startsWith matches "(*)" literally, so the subject must hold those characters.
        assertTrue(Mail.subjects.get(0), Mail.subjects.get(0).startsWith("WARNING! The private key for the AS2 profile Station (*)"));
    }
}
