package PelvaLix;

/**
 * The expiry of one certificate of a store, for the maintenance tasks: a CertificateManager
 * without a listener.
 */
public class CertificateInfo extends CertificateManager {
    public CertificateInfo() {
        super(null);
    }

    public void load(int storeType, String store, String password, String subject) {
        selectCertificate(storeType, store, password, subject);
    }

    public String getExpiryDate() {
        return getExpirationDate();
    }
}
