/*
 * Reads the product license, turns it into a serial-number label and a partner limit, and enforces
 * that limit by counting partner configurations in the profile directory. exec() publishes both
 * values as license:serialnumber and license:maxpartners. verify() runs the same check but
 * discards the results, so callers rely on it only for its exception. Both go through readLicense,
 * which fills one-element arrays as output parameters.
 */
package belvomex.as2connectorops;

import PelvaLix.As2Util;
import PelvaLix.LicenseChecker;
import PelvaLix.LicenseReader;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class CheckLicense implements RSBOperation {
    public String info() {
        return "<rsb:info desc='Check license for AS2 Connector.'></rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        // One-element arrays act as output parameters that readLicense fills in.
        String[] serialNumber = new String[1];
        int[] maxPartners = new int[1];

        readLicense(context, serialNumber, maxPartners);

        context.setOutput("license:serialnumber", serialNumber[0]);
        context.setOutput("license:maxpartners", "" + maxPartners[0]);
        context.pushItem();
    }

    /**
     * Called by the wrapper operations before their own work. It returns normally only when
     * readLicense throws nothing, and the values it reads are dropped.
     */
    public static void verify(RSBContext context) throws RSBException {
        String[] serialNumber = new String[1];
        int[] maxPartners = new int[1];

        readLicense(context, serialNumber, maxPartners);
    }

    public static void readLicense(RSBContext context, String[] serialNumber, int[] maxPartners)
            throws RSBException {
        // data[0] receives the license bytes from LicenseReader.read, and the checks below index
        // them at positions 5 to 9.
        byte[][] data = new byte[1][];

        LicenseReader.read(serialNumber, data, context);

        // A beta build gets limit 999, which skips the partner count below because enforcement
        // only runs for limits under 999.
        if (LicenseReader.isBeta()) {
            serialNumber[0] = "[TIME-LIMITED-BETA]";
            maxPartners[0] = 999;
        } else {
            // Trial licenses get a limit of 10 and a label showing the days left. A non-trial
            // license whose byte 6 is not 'C' falls to free single-partner mode with limit 0.
            if (LicenseChecker.isTrial(data[0][5])) {
                maxPartners[0] = 10;
                serialNumber[0] = "[30 DAY TRIAL VERSION - " + LicenseChecker.daysLeft(data[0]) + " DAYS LEFT]";
            } else {
                if (((data[0][6]) != 67)) { // 67='C'
                    maxPartners[0] = 0;
                    serialNumber[0] = "[FREE SINGLE PARTNER VERSION]";
                } else {
                    // Bytes 7 to 9 must each be an ASCII digit (48 to 57); together they form a
                    // three-digit limit, so '1','2','5' gives 100*1 + 10*2 + 5 = 125. Digits 000
                    // keep the serial number but act as single-partner, and 999 turns enforcement
                    // off. Any non-digit yields the free single-partner label and limit 0.
                    if ((data[0][7] >= (byte) 48) && (data[0][7] <= (byte) 57)) {
                        if ((data[0][8] >= (byte) 48) && (data[0][8] <= (byte) 57)) {
                            if ((data[0][9] >= (byte) 48) && (data[0][9] <= (byte) 57)) {
                                maxPartners[0] = (100 * (data[0][7] - (byte) 48)) + (10 * (data[0][8] - (byte) 48)) + (data[0][9] - (byte) 48);
                            } else {
                                maxPartners[0] = 0;
                                serialNumber[0] = "[FREE SINGLE PARTNER VERSION]";
                            }
                        } else {
                            maxPartners[0] = 0;
                            serialNumber[0] = "[FREE SINGLE PARTNER VERSION]";
                        }
                    } else {
                        maxPartners[0] = 0;
                        serialNumber[0] = "[FREE SINGLE PARTNER VERSION]";
                    }
                }

                // ok starts false, so any exception inside the try block, including the one for a
                // missing data directory, is swallowed and reported as the limit error below.
                if (maxPartners[0] < 999) {
                    // Enforce partner limits

                    boolean ok = false;
                    try {
                        String profileDir = ConnectorPaths.getProfileDir(context);

                        if (profileDir == null || profileDir.length() == 0) {
                            throw new RSBException("License", "The data directory was not found for this application.");
                        }

                        int partners = 0;
                        // Counts each directory entry for which a partner.cfg path exists. A
                        // profile directory that does not exist counts as zero partners.
                        if (As2Util.isDirectory(profileDir)) {
                            String[] files = As2Util.listNames(profileDir, "*");
                            for (int i = 0; i < files.length; i++) {
                                if (As2Util.fileExists(
                                    As2Util.joinPath(files[i], "partner.cfg"))) {
                                    partners++;
                                }
                            }
                        }

                        // Limit 0 still allows one partner, so limit 0 with 1 partner passes and
                        // with 2 partners fails. Otherwise, for example, limit 10 passes up to 10
                        // partners.
                        if (maxPartners[0] == 0) {
                            // Can have only one partner
                            ok = (partners <= 1);
                        } else {
                            // Can have maxPartners[0] partners
                            ok = (partners <= maxPartners[0]);
                        }
                    } catch (Exception ex) {
                    }

                    // Mode 0 throws the single-partner message. Other limits throw a formatted
                    // message that carries the limit as its argument.
                    if (!ok) {
                        if (maxPartners[0] == 0) {
                            // Can have only one partner
                            throw new RSBException("License",
                                    "The configuration has more than one trading partner which is not supported.");
                        } else {
                            throw new RSBException("License",
                                    As2Util.formatMessage("Only {0} trading partner/s are supported in this version. Please contact sales@vendor.example to enable support for more trading partners.",
                                            new String[]{As2Util.intToString(maxPartners[0])})
                            );
                        }
                    }
                }

                if (maxPartners[0] == 0) {
                }
            }
        }
    }
}
