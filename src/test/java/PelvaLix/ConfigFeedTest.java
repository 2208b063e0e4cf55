package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The configuration objects read their values from feeds, operations the host runs by name.
 */
public class ConfigFeedTest {
    private static RSBContext context(String... inputs) {
        RSBItem item = new RSBItem();
        for (int i = 0; i < inputs.length; i += 2) {
            item.setAttr(inputs[i], inputs[i + 1]);
        }
        return new RSBContext(item, null, null);
    }

    /** The self profile written by as2profileSetSelf comes back through the as2profileGetSelf feed. */
    @Test
    public void selfConfigReadsSelfFeed() throws Exception {
        File data = Files.createTempDirectory("feed").toFile();
        new File(data, "profiles").mkdir();
        String old = System.getProperty("rsb.datadir");
        System.setProperty("rsb.datadir", data.getPath());
        try {
            RSBContext.run("as2profileSetSelf", context("orgname", "Acme", "email", "as2@acme.example").getInputItem(), null, null);
            SelfConfig self = new SelfConfig(context("selffeed", "as2profileGetSelf", "firewall_type", "socks5"));
            assertTrue(self.hasValue());
            assertEquals("Acme", self.getOrgName());
            assertEquals("as2@acme.example", self.getEmail());
            // with a feed, the firewall comes from the profile (unset here), not from the input
            assertEquals("", self.getFirewallType());
        } finally {
            if (old == null) {
                System.clearProperty("rsb.datadir");
            } else {
                System.setProperty("rsb.datadir", old);
            }
        }
    }

    /** Each field after "fa:Task_<name>_" is read whole (LastRun, not astRun). */
    @Test
    public void loadTaskReadsEveryField() throws RSBException {
        RSBItem item = new RSBItem();
        item.setAttr("fa:Task_Daily_FileAge", "3600");
        item.setAttr("fa:Task_Daily_ArchiveScheme", "Monthly");
        item.setAttr("fa:Task_Other_FileAge", "5");
        TaskSettings t = TaskFeedConfig.loadTask(item, "fa:Task_Daily_*");
        assertEquals(3600, t.fileAge);
        assertEquals("Monthly", t.archiveScheme);
        assertNull(TaskFeedConfig.loadTask(item, "fa:Task_None_*"));
    }
}
