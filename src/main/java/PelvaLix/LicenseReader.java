package PelvaLix;

import java.io.IOException;
import java.net.InetAddress;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * Reads the licence of this installation through LicenseChecker.
 */
public class LicenseReader {
    /** The setup version of this product (V3). */
    static final int PRODUCT_ID = 3;

    /**
     * Fills serialNumber[0] with the licence id (or the trial label) and status[0] with the
     * licence status bytes. It throws the licence error when no valid licence is found.
     */
    public static void read(String[] serialNumber, byte[][] status, RSBContext context) throws RSBException {
        try {
            serialNumber[0] = LicenseChecker.checkLicense(PRODUCT_ID, null, new int[1], serialNumber, status, false, nodeId(), context);
        } catch (RSBException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RSBException("rsb:license", ex.getMessage());
        }
    }

    /** A beta build skips the licence; this is not one. */
    public static boolean isBeta() {
        return false;
    }

    /** The id of this machine: eight hex digits from its host name. */
    static String nodeId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
            host = "localhost";
        }
        return String.format("%08X", host.toUpperCase().hashCode());
    }
}
