/*
 * Creates a certificate and key store in the profile directory from request inputs, after a
 * license check. exec() builds a distinguished name from the optional subject inputs and requires
 * a serial number, filename and password. It then keeps both output paths inside the profile
 * directory via isWithinDir and checks the key size before handing everything to
 * CertificateCreator. Input problems are reported through the error output and a pushed item,
 * while creator failures are rethrown as As2Exception.
 */
package belvomex.as2connectorops;

import PelvaLix.As2Exception;
import PelvaLix.As2Util;
import PelvaLix.CertificateCreator;
import PelvaLix.ConnectorRuntimeException;

import java.io.File;
import java.io.IOException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class CreateCert implements RSBOperation {

    public String info() {
        return "<rsb:info desc='Create a certificate.'>"
                + "<ns prefix='fa' name='http://www.belvomex.com/ns?As2connectorOps/v2/'/>"
                + "<input name='serialnumber' desc='The serial number.'/>"
                + "<input name='password' desc='The password.'/>"
                + "<input name='filename' desc='The filename.'/>"
                + "<input name='commonname' desc='The common name.' />"
                + "<input name='organization' desc='The organization.' />"
                + "<input name='organizationalunit' desc='The organizational unit.' />"
                + "<input name='locality' desc='The locality.' />"
                + "<input name='state' desc='The state.' />"
                + "<input name='country' desc='The country.' />"
                + "<input name='email' desc='The email.' />"
                + "<input name='expiration' desc='The expiration (in year).' default='1'/>"
                + "<input name='keysize' desc='The key size.' values='2048,3072,4096' default='2048' />"
                + "<output name='error' desc='The error message.' />"
                + "</rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        CheckLicense.verify(context);

        // Each non-empty subject input appends ', KEY=value' in the order below. For example,
        // commonname Test and country US give ', CN=Test, C=US', which the trim further down turns
        // into 'CN=Test, C=US'.
        String dn = "";

        if (!As2Util.isEmpty(context.getInput("commonname"))) {
            dn += ", CN=" + context.getInput("commonname");
        }
        if (!As2Util.isEmpty(context.getInput("organization"))) {
            dn += ", O=" + context.getInput("organization");
        }
        if (!As2Util.isEmpty(context.getInput("organizationalunit"))) {
            dn += ", OU=" + context.getInput("organizationalunit");
        }
        if (!As2Util.isEmpty(context.getInput("locality"))) {
            dn += ", L=" + context.getInput("locality");
        }
        if (!As2Util.isEmpty(context.getInput("state"))) {
            dn += ", S=" + context.getInput("state");
        }
        if (!As2Util.isEmpty(context.getInput("country"))) {
            dn += ", C=" + context.getInput("country");
        }
        if (!As2Util.isEmpty(context.getInput("email"))) {
            dn += ", E=" + context.getInput("email");
        }

        // An empty dn means no subject input was given, so the request ends with only an error
        // output.
        if (!As2Util.isEmpty(dn)) {
            dn = dn.substring(2); // trim off the leading comma and space
        } else {
            context.setOutput("error", "Please specify at least one of the following elements in the certificate: " +
                    "Common Name, Organization, Organizational Unit, Locality, State, Country, Email");
            context.pushItem();
            return;
        }

        String serialNumber = context.getInput("serialnumber");
        String filename = context.getInput("filename");
        String password = context.getInput("password");

        // All three inputs are required, and a missing one ends the request before any file work.
        if (As2Util.isEmpty(serialNumber) ||
            As2Util.isEmpty(filename) ||
            As2Util.isEmpty(password)) {
            context.setOutput("error", "Please specify all the details in order to create a certificate.");
            context.pushItem();
            return;
        }

        // Options set on the creator are undone in the finally block, which runs on early returns
        // and exceptions alike.
        CertificateCreator creator = new CertificateCreator();
        try {
            creator.setOption("UsePlatformSecurityAPI=false");
            creator.setMode(2);

            String profileDir = ConnectorPaths.getProfileDir(context);
            // The filename is resolved relative to the profile directory. The .cer path replaces
            // everything from the last '.pfx' with '.cer', so 'certs/a.pfx' gives 'certs/a.cer',
            // 'x.pfx.bak' gives 'x.cer', and 'a.key' gives 'a.key.cer'.
            String filenameFullPath = As2Util.joinPath(profileDir, filename);

            // Full path to CER
            String cerfilenameFullPath = filenameFullPath;
            int pos = filenameFullPath.lastIndexOf(".pfx");
            if (pos >= 0) {
                cerfilenameFullPath = filenameFullPath.substring(0, pos);
            }
            cerfilenameFullPath += ".cer";

            // Both resolved paths must lie under the profile directory, so a name such as
            // '../x.pfx' is refused before anything is written.
            if (!isWithinDir(profileDir, filenameFullPath) || !isWithinDir(profileDir, cerfilenameFullPath)) {
                context.setOutput("error", "The filename must refer to a location inside the profile directory.");
                context.pushItem();
                return;
            }

            creator.setPfxPath(filenameFullPath);
            creator.setPassword(password);

            String expiration = context.getInput("expiration");
            // Expiration is read in years and converted to days, so 2 becomes 730.
            int validityDays = As2Util.parseInt(expiration, 1) * 365;
            creator.setOption("CertValidityTime=" + As2Util.intToString(validityDays));

            String keysize = context.getInput("keysize");
            // Same default and values as the keysize entry in info().
            keysize = As2Util.defaultIfEmpty(keysize, "2048");
            // Any size other than the three listed in info() ends the request with an error; the
            // finally block still restores the creator option.
            if (!keysize.equals("2048") && !keysize.equals("3072") && !keysize.equals("4096")) {
                context.setOutput("error", "The key size must be 2048, 3072 or 4096.");
                context.pushItem();
                return;
            }

            creator.setOption("CertKeyLength=" + keysize);

            // An RSBException from generating or writing is reported as a serial-number error, and
            // the method still pushes the item at the end.
            try {
                creator.generate(dn, As2Util.parseInt(serialNumber, 0));
                creator.writeCertificate(cerfilenameFullPath);
            } catch (RSBException rsbExc) {
                context.setOutput("error", "The serial number must be an integer value.");
            }
        } catch (Exception exc) {
            // Connector errors keep their code: code 221 gets a permissions hint appended, and
            // other codes become 'code:text'. Any other exception is wrapped as is, and none of
            // these paths pushes an item.
            if (exc instanceof ConnectorRuntimeException) {
                ConnectorRuntimeException cex = (ConnectorRuntimeException) exc;
                if (cex.getErrorCode() == 221) {
                    // Enhance the exception message with user-friendly suggestions.
                    throw new As2Exception(
                            As2Util.exceptionText(cex) + As2Util.NEWLINE
                                    + "The application pool does not have sufficient permission to create a certificate. " +
                                    "Suggestion: " +
                                    "Configure the application pool to run as the Network Service account, " +
                                    "or create the certificate on the standalone web server. "
                                    + "provided."
                    );
                } else {
                    throw new As2Exception(As2Util.intToString(cex.getErrorCode()) + ":" +
                            As2Util.exceptionText(cex));
                }
            } else {
                throw new As2Exception(exc);
            }
        } finally {
            creator.setOption("UsePlatformSecurityAPI=true");
        }

        // Reached on success and after a serial-number error; on success no error output is set.
        context.pushItem();
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, against the base plus a
     * trailing separator. As a result, '/p/profile2/x' does not pass for base '/p/profile', and
     * the base itself does not count as inside. A null base resolves to the working directory, and
     * an IOException from resolution propagates to exec, where the outer catch wraps it.
     */
    private static boolean isWithinDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
