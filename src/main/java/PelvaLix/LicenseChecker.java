/*
 * Checks a license by finding a license file, reading the name/value pairs under the product's
 * bracketed key, and checking the decoded '@' status and this node's entry. checkLicense scrambles
 * a key with storeKeyPrefixDefault and calls checkRegistryRetry. That method runs checkRegistry
 * once, or again under a version-specific key when the status carries another setup version.
 * checkRegistry locates the file through findLicenseFile, which keeps its result in
 * cachedLicensePath across calls. Any nonzero code ends in an RSBException.
 */
package PelvaLix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBLanguageService;

public class LicenseChecker extends LicenseBase {
    /**
     * Writes 16 fixed bytes at the start of buf, which therefore needs at least 16 elements, then
     * runs scramble over buf when addEncoding is nonzero.
     */
    static void storeKeyPrefix(byte[] buf, int addEncoding) {
        int ipos = 0;

        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;

        // scramble the stored key bytes

        if (addEncoding != 0)
            scramble(buf, (byte) 'Y', (byte) 0x52);
    }

    static void storeKeyPrefixDefault(byte[] buf) {
        storeKeyPrefix(buf, 1);
    }

    /**
     * Fills and optionally scrambles the first 16 bytes of buf in the same way as storeKeyPrefix;
     * checkLicense encrypts the formatted license id with the result.
     */
    static void storeKeySuffix(byte[] buf, int addEncoding) {
        int ipos = 0;

        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;
        buf[ipos++] = 0x00;

        // scramble the stored key bytes
        if (addEncoding != 0)
            scramble(buf, (byte) 'Y', (byte) 0x52);
    }

    static void storeKeySuffixDefault(byte[] buf) {
        storeKeySuffix(buf, 1);
    }

    /**
     * Path of the last license file found; findLicenseFile returns it while the file still exists
     * and clears it when every candidate fails.
     */
    private static String cachedLicensePath = null;

    /**
     * Returns the first existing candidate in this order: the cached path, then the license name
     * in the directory of the jar or class tree. Next comes that name one level above the language
     * service's application directory or, when the service gives none, one level above the jar
     * directory. Last is a fixed file in a hidden folder under the user's home; null follows when
     * none exists.
     */
    private static String findLicenseFile(RSBContext beanContext) {
        // Look for the license file next to the jar that contains the classes

        String licensePath;

        if (cachedLicensePath != null && new File(cachedLicensePath).exists())
            return cachedLicensePath;

        LicenseResource cifTestClass = new LicenseResource();

        Class classObj = cifTestClass.getClass();
        String classPath = "/" + classObj.getName().replace('.', '/') + ".class";
        java.net.URL classUrl = classObj.getResource(classPath);
        String file = classUrl.getFile();

        // Strip off the "file:" prefix

        int baseIndex = 0;
        if (file.startsWith("file:"))
            baseIndex = 5;

        // The jar name is searched only before any '!', so paths inside a jar are ignored; the
        // later fallbacks search the whole string, and with no match at all the end of the string
        // is used.
        int bangPos = file.indexOf("!");
        if (bangPos < 0)
            bangPos = file.length();

        int pos = file.lastIndexOf("belvomex.as2connectorops.jar", bangPos);

        if (pos < 0)
            pos = file.lastIndexOf("deploy.jar", file.length());

        if (pos < 0)
            pos = file.lastIndexOf(classPath, file.length());

        if (pos < 0)
            pos = file.length();

        // The last '/' at or before the match closes the directory: for a class tree whose URL
        // file is /opt/app/classes/PelvaLix/LicenseResource.class, the match is the class path and
        // the directory is /opt/app/classes; baseIndex 5 drops a leading 'file:'.
        int dirPos = file.lastIndexOf("/", pos);
        licensePath = file.substring(baseIndex, dirPos);
        String filename = licensePath + "/belvomex.as2connectorops.lic";

        // Remove any escaped characters

        licensePath = URLDecoder.decode(filename);

        File licenseFile = new File(licensePath);

        if (licenseFile.exists()) {
            cachedLicensePath = licenseFile.getAbsolutePath();
            return cachedLicensePath;
        }

        // Get the name of the license file that should be found

        String licenseName = licenseFile.getName();

        // Try to get the application directory from the language service

        if (beanContext != null) {
            try {
                // Any exception from the service lookup is swallowed, leaving licenseFile at the
                // jar-based path for the parent-directory step below.
                String appBin = ((RSBLanguageService) beanContext.getService("language.service")).getItem("_about")
                        .getAttr("appbin");
                licenseFile = new File(appBin, licenseName);
            } catch (Exception ex) {
                // Ignore the exception
            }
        }

        // Look in the parent directory of the license location

        File fi = new File(licenseFile.getParent(), "../");
        // Canonicalising resolves the '..' step; if that throws, the absolute path with '..' still
        // in it is used instead.
        try {
            fi = new File(fi.getCanonicalPath(), licenseName);
        } catch (Exception e) {
            fi = new File(fi.getAbsolutePath(), licenseName);
        }

        if (fi.exists()) {
            cachedLicensePath = fi.getAbsolutePath();
            return cachedLicensePath;
        }

        // Fall back to appas2.lic in the .BelvoMex directory
        // of the user's home directory

        String userHomeDir = "user.home";
        String home = System.getProperty(userHomeDir);

        if (home != null) {
            if (!home.endsWith(File.separator))
                home += File.separator;

            String secondPath = home + ".BelvoMex" + File.separator + "appas2.lic";

            File f2 = new File(URLDecoder.decode(secondPath));

            if (f2.exists()) {
                cachedLicensePath = f2.getAbsolutePath();
                return cachedLicensePath;
            }
        }

        // Couldn't determine the path of the license file
        cachedLicensePath = null;

        return null;
    }

    /**
     * Strips every leading and trailing character found in trimChars and returns the input object
     * itself when nothing was removed. With a quote as the set, "abc" gives abc, and a string made
     * only of quotes becomes empty.
     */
    private static String trimChars(String in, String trimChars) {
        int spos, epos;
        char[] chars = in.toCharArray();

        for (spos = 0, epos = chars.length;
             spos < epos && trimChars.indexOf(chars[spos]) > -1;
             spos++) {
            // Repeat looping until a non-trimmed character is found
        }

        for (epos = chars.length;
             spos < epos && trimChars.indexOf(chars[epos - 1]) > -1;
             epos--) {
            // Repeat looping until a non-trimmed character is found
        }

        if (spos <= 0 && epos >= chars.length)
            return in;

        else
            return in.substring(spos, epos);
    }

    /**
     * Returns 6 when the license file, product section or '@' entry is missing, 7 when status byte
     * 0 is 0, and 10 for an unknown status kind in byte 5. Returns 8 when the node entry is
     * missing, throws while loading or is rejected by verifyNodeKey; otherwise verifyStatus gives
     * the result. licenseId[0] and status[0] get the '@' value and its decoded bytes.
     */
    private static int checkRegistry(String product, byte[] key, String nodeId, String[] licenseId, byte[][] status, RSBContext beanContext) throws IOException {
        byte[] nodeKey = new byte[20];
        nodeKey[0] = '*';
        nodeKey[1] = 0;

        int t = 0;
        String licenseName;

        {
            // locate the license file
            licenseName = findLicenseFile(beanContext);

            if (licenseName == null) {
                return 6;
            }
        }


        Hashtable hashtable = new Hashtable();

        {
            // entries are expected to follow the product's key line

            BufferedReader reader = new BufferedReader(new FileReader(licenseName));
            try {
                // Lines are skipped until one equals the product's bracketed key exactly; product
                // SOFTWARE\X, for instance, needs the line [HKEY_LOCAL_MACHINE\SOFTWARE\X].
                String id = "[HKEY_LOCAL_MACHINE\\" + product + "]";

                String line;
                while ((line = reader.readLine()) != null && (!line.equals(id))) {
                }

                if (line == null)
                    return 6;

                String quote = "\"";
                // Pairs run up to the first empty line or end of file; each line splits at its
                // first '=' and loses surrounding quotes, so "@"="ABC" stores @ mapped to ABC, and
                // a repeated name keeps its last value.
                while ((line = reader.readLine()) != null && line.length() != 0) {
                    int eq = line.indexOf("=");
                    String name = line.substring(0, eq);
                    String value = line.substring(eq + 1);
                    name = trimChars(name, quote);
                    value = trimChars(value, quote);

                    // save the name/value pair into the hashtable.
                    hashtable.put(name, value);
                }
            } finally {
                reader.close();
            }
        }

        if (!hashtable.containsKey("@"))
            return 6;

        licenseId[0] = (String) hashtable.get("@");
        // A NUL terminator is appended to the '@' value before decodeStatus; the checks below read
        // bytes 0 and 5 of the same array.
        status[0] = stringToBytes(licenseId[0] + '\0');
        decodeStatus(status[0], 0);


        if (status[0][0] == 0) {
            return 7;
        }

        if (!isKnownStatus(status[0][5])) {
            return 10;
        }

        // A status valid on any node is checked against the '*' entry, any other against an entry
        // named from the first 8 bytes of nodeId.
        if (isAnyNode(status[0][5])) {
            nodeKey[0] = '*';
            nodeKey[1] = 0;
        } else {
            nodeKey = stringToBytes(nodeId);
        }

        String key1;
        byte[] nodeIdValue;

        try {
            key1 = bytesToString(nodeKey, 0, 8);
            if (key1.charAt(0) == '*')
                key1 = "*";

            String value = null;
            if (hashtable != null) {
                // lookup the name/value pair value in the hashtable.
                value = (String) hashtable.get(key1);
            }

            if (value == null)
                return 8;

            nodeIdValue = stringToBytes(value + '\0');
        } catch (Exception x) {
            return 8;
        }

        int ret_value;

        if (nodeKey[0] == '*')
            ret_value = verifyNodeKey(status[0], null, nodeIdValue, key);
        else
            ret_value = verifyNodeKey(status[0], nodeKey, nodeIdValue, key);

        if (ret_value != 0) {
            return 8;
        }

        return verifyStatus(status[0]);   // final check of the decoded license status
    }

    private static int checkRegistryRetry(String keyname, byte[] key, int setupVersion, String nodeId, String[] licenseId, byte[][] status, RSBContext beanContext) throws IOException {
        // checkRegistry tries to find a valid license under keyname;
        // if the license carries a setup version that differs from
        // setupVersion, keyname\setupVersion is checked as well

        int retCode = checkRegistry(keyname, key, nodeId, licenseId, status, beanContext);

        if (retCode != 0)
            return retCode;

        if (status[0] == null)
            return retCode;

        // if there is no setup version, then there is only
        // one possible regkey

        if (!hasSetupVersion(status[0][5]))
            return retCode;

        // look for the setup version in the status field

        if (setupVersion == (10 * (status[0][6] - '0')) + status[0][7] - '0')
            return 0;

        // the setup version does not match, try the version-specific key

        retCode = checkRegistry(keyname + "\\" + setupVersion, key, nodeId, licenseId, status, beanContext);

        // A code of 5 from the version-specific section counts as success; any other nonzero code
        // is returned.
        if (retCode != 0) {
            if (retCode == 5)
                return 0;
            else
                return retCode;
        }

        // the version-specific key succeeded; its status must
        // carry the matching setup version

        if (!hasSetupVersion(status[0][5]))
            return 10;

        // Bytes 6 and 7 hold the setup version as two ASCII digits: '1','2' gives 10*1+2 = 12. A
        // mismatch here yields 11, and a status without a setup version yields 10.
        if (setupVersion != (10 * (status[0][6] - '0')) + status[0][7] - '0')
            return 11;

        return 0;
    }

    /**
     * Throws RSBException on any nonzero code, with productId used as the setup version. Without
     * checkToken it returns the license id or, for trial status, a days-left notice. With
     * checkToken it regroups licenseId[0] and returns null for trial status or when key generation
     * is not allowed, else an encrypted key string.
     */
    static String checkLicense(int productId, Class cifClass, int[] status, String[] licenseId, byte[][] status2, boolean checkToken, String nodeId, RSBContext beanContext) throws Exception {
        String appName = "AS2 V3";

        if (cifClass != null)
            appName += " (" + cifClass.getName() + " bean)";

        String appMsg = appName + ". ";

        byte[] key = new byte[16];
        storeKeyPrefixDefault(key);

        String kname = "SOFTWARE\\RSSBus\\RT\\AAY3R";

        status[0] = checkRegistryRetry(kname, key, productId, nodeId, licenseId, status2, beanContext);

        if (status[0] != 0) {
            switch (status[0]) {
                case 8:
                    // License installed but not activated

                    appMsg += "This system contains a license for AS2 V3 that has been installed but not activated.  You must re-activate this license on this system";
                    break;
                case 9:
                    // Trial license is expired

                    appMsg += "This system contains a trial license for AS2 V3 that has expired.  Please visit www.vendor.example or email support@vendor.example for information on purchasing a license or extending your trial";
                    break;

                default:
                    appMsg += "Could not find a valid license for using AS2 V3 on this system.  To obtain a trial license, please visit www.vendor.example or email support@vendor.example";
                    break;
            }

            // The code letter counts up from 'A', so code 6 shows G and code 8 shows I.
            char t = (char) ((int) ('A') + status[0]);

            String regCode = " [code: " + t + " nodeid: " + nodeId + "].";

            throw new RSBException("rsb:license", appMsg + regCode);
        }

        if (!checkToken) {
            if (isTrial(status2[0][5])) {   // trial status
                String daysRemain = "EXPIRING TRIAL [" + daysLeft(status2[0]) + " DAYS LEFT]";

                return daysRemain;
            }

            return licenseId[0];
        }

        // format the license id as groups of five characters

        licenseId[0] = licenseId[0].replaceAll("-", "");
        if (!licenseId[0].startsWith("X"))
            licenseId[0] = "X" + licenseId[0];

        // Dashes are removed, an X prefix is ensured, and at most 19 characters are grouped in
        // fives before the masked tail: ABC-DEF becomes XABCDEF and then XABCD-EF*-*****.
        String regCode2 = "";
        int count2 = 0;
        for (int s3 = 0; s3 < licenseId[0].length(); s3++) {
            char t = licenseId[0].charAt(s3);
            if (count2 > 0 && ((count2 % 5) == 0))
                regCode2 += "-";
            regCode2 += t;
            count2++;
            if (count2 >= 19)
                break;
        }
        regCode2 += "*-*****";

        licenseId[0] = regCode2;
        if (isTrial(status2[0][5])) {  // trial status
            return null;
        }

        if (!allowsKeyGeneration(status2[0][5])) {
            return null;
        }

        byte[] bk = new byte[16];

        storeKeySuffixDefault(bk);
        byte[] byte_ptr = new byte[129];
        // The id is space-padded and NUL-terminated, encrypted with the suffix key into a 129-byte
        // buffer, and the first 128 bytes form the returned string.
        byte[] currBuffer = stringToBytes(licenseId[0] + "                                           \0");
        encrypt(byte_ptr, currBuffer, bk);
        String licenseKey = bytesToString(byte_ptr, 0, 128);

        return licenseKey;
    }
}
