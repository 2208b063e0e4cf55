/*
 * Opens a certificate store or file named by the store input and reports the certificate's
 * subject, expiry date, days to expiry and an error text as one output item. The operation
 * registers itself as the CertificateListener of its CertificateManager. The onCertificate
 * callback can therefore fill the shared subject field while the store is listed, and exec prefers
 * that value over the manager's subject. Failures are reported through the error output rather
 * than thrown.
 */
package belvomex.as2connectorops;

import PelvaLix.CertificateListener;
import PelvaLix.ConnectorRuntimeException;
import PelvaLix.FileProcessor;
import PelvaLix.As2Util;
import PelvaLix.CertificateManager;

import java.util.Date;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class VerifyCert implements CertificateListener, RSBOperation {

    /**
     * Returns the summary information for this operation. This includes inputs and outputs and a description.
     */
    public String info()
    {
        return "<rsb:info desc='Verify the certificate.'><ns prefix='fa' name='http://www.belvomex.com/ns?As2connectorOps/v2/'/><input name='store' desc='The store of certificate.' required='true'/><input name='password' desc='The password of certificate.' /><output name='subject' desc='The subject of certificate.' /><output name='expdate' desc='The expiration date of certificate.' /><output name='expdays' desc='The days to expiration date of certificate.' /><output name='error' desc='The error message.' /></rsb:info>";
    }

    /**
     * Written by onCertificate during listCertificates or selectCertificate and read back in exec.
     * It starts empty so the callback can tell whether a subject has been recorded yet.
     */
    private String subject = "";

    /**
     * Entry point of the RSBOperation
     *
     * @param context {@link RSBContext} object providing access to runtime information about the running operation.
     * @throws RSBException
     */
    public void exec(RSBContext context) throws RSBException
    {
        CheckLicense.verify(context);

        CertificateManager certs = new CertificateManager(this);

        String store = context.getInput("store");
        String password = context.getInput("password");

        // A store value that matches the thumbprint pattern returns before pushItem, so no output
        // item is produced for it.
        if (FileProcessor.thumbprintPattern.matcher(store).matches()) {
            return;
        }

        // store type depends on whether a password is given and whether the store is an existing file
        int storeType;
        // The chosen code is also used by the catch block below to pick the error text. The store
        // is checked for existence as a file for both the passwordless pair 8/9 and the password
        // pair 2/3.
        if (As2Util.isNullOrEmpty(password)) {
            storeType = As2Util.fileExists(store) ? 8 : 9;
        } else {
            storeType = As2Util.fileExists(store) ? 2 : 3;
        }

        try {
            certs.setStoreType(storeType);
            certs.setStorePassword(password);
            certs.setStore(store);
            certs.listCertificates();
            certs.selectCertificate(storeType, store, password, "*");
            // If a certificate with a private key was reported to onCertificate, its subject is
            // kept; only an empty field falls back to the manager's selected subject.
            subject = subject.length() > 0 ? subject : certs.getSubject();
            context.setOutput("subject", subject);

            String expdate = certs.getExpirationDate();
            context.setOutput("expdate", expdate);

            // check expiration
            try
            {
                // If the expiry text cannot be parsed, the empty catch leaves expdays and error
                // unset while subject and expdate have already been output.
                Date date = As2Util.parseDate(expdate);
                int days = As2Util.daysBetween(date, As2Util.now());
                context.setOutput("expdays", As2Util.intToString(days));
                // A day count of zero or less from daysBetween is treated as expired. The
                // certificate is still reported, with a warning in error.
                if (days <= 0)
                {
                    context.setOutput("error", "This certificate has expired. It can be used, but your trading partner(s) may not accept this certificate.");
                }
            }
            catch (Exception ex) {}
        } catch (Exception ex) {
            // Code 271 is checked before the store type, so a store that cannot be opened gets
            // that message whatever type was chosen. Other failures get the message matching their
            // store type.
            if (ex instanceof ConnectorRuntimeException && ((ConnectorRuntimeException)ex).getCode() == 271) {
                context.setOutput("error", "The certificate store could not be opened. " + As2Util.getErrorMessage(ex));
            } else if (storeType == 8) {
                context.setOutput("error", "This file is not a valid X.509 public key certificate. " + As2Util.getErrorMessage(ex));
            } else if (storeType == 9) {
                context.setOutput("error", "The specified data is not a valid X.509 public key. If a file was specified, the file cannot be found. " + As2Util.getErrorMessage(ex));
            } else if (storeType == 2 || storeType == 3) {
                context.setOutput("error", "WARNING: " + As2Util.getErrorMessage(ex));
            }
        }

        // One item is pushed on success and on any caught failure, carrying whatever outputs were
        // set before the failure.
        context.pushItem();
    }

    /**
     * Status callbacks from the certificate manager are ignored.
     */
    public void onCertificateStatus(byte[] cert, String certSubject, String certDetail, String state, int code, int count)
    {
    }

    /**
     * Keeps the subject of the first reported certificate that has a private key.
     */
    public void onCertificate(byte[] cert, String certSubject, String issuer, String alias, boolean hasPrivateKey)
    {
        // Only the first certificate with a private key sets the subject. Later ones are skipped
        // because the field is no longer empty.
        if (((this.subject == null) || this.subject.length() == 0) && hasPrivateKey)
            this.subject = certSubject;
    }
}
