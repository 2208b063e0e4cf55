/*
 * Runs the licence operations through RSBContext.run on a system with no licence file and checks
 * how each responds. A class-level check first asserts that no licence file exists in any of three
 * places: beside the compiled classes, in the parent of the rsb.appbin folder, or under user.home.
 * run collects every item an operation pushes, so tests can count and read them.
 */
package belvomex.as2connectorops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import PelvaLix.LicenseResource;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The licence jobs with no licence file: checkLicense refuses, getLicenseInfo reports level 0.
 */
public class LicenseTest {
    /** The build points user.home and rsb.appbin at empty folders (pom.xml); no licence may sit by the classes either. */
    @BeforeClass
    public static void noLicenceFile() throws Exception {
        // The location of LicenseResource's code source is the classes folder or jar; going
        // through toURI turns escaped characters back into a file path.
        File classes = new File(LicenseResource.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertFalse(new File(classes, "belvomex.as2connectorops.lic").exists());
        // rsb.appbin must be set, because new File with a null path throws NullPointerException.
        assertFalse(new File(new File(System.getProperty("rsb.appbin")).getParentFile(), "belvomex.as2connectorops.lic").exists());
        assertFalse(new File(System.getProperty("user.home"), ".BelvoMex/appas2.lic").exists());
    }

    private static List<RSBItem> run(String operation) throws RSBException {
        List<RSBItem> items = new ArrayList<>();
        // Each item the operation pushes is appended to the list in order.
        RSBContext.run(operation, new RSBItem(), items::add, null);
        return items;
    }

    @Test
    public void checkLicenseRefusesWithoutLicenceFile() {
        try {
            run("checkLicense");
            fail("no licence file, yet the check passed");
        } catch (RSBException ex) {
            assertTrue(ex.toString(), ex.toString().startsWith("[rsb:license] "));
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("AS2 V3. Could not find a valid license for using AS2 V3 on this system."));
            // The message must end with " [code: G nodeid: " followed by exactly eight uppercase
            // hexadecimal digits and "].".
            assertTrue(ex.getMessage(), ex.getMessage().matches(".* \\[code: G nodeid: [0-9A-F]{8}\\]\\."));
        }
    }

    @Test
    public void getLicenseInfoPushesLevelZero() throws RSBException {
        List<RSBItem> items = run("getLicenseInfo");
        assertEquals(1, items.size());
        // getLicenseInfo pushes exactly one item, whose partner limit is the string "0" and which
        // has no serial number.
        assertEquals("0", items.get(0).getAttr("license:maxpartners"));
        assertNull(items.get(0).getAttr("license:serialnumber"));
    }
}
