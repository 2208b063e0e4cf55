package PelvaLix;

/**
 * Lists the certificates of a store and selects one of them (store types as in CertificateStore).
 * A store that cannot be opened gives a ConnectorRuntimeException with code 271.
 */
public class CertificateManager {
    private CertificateListener listener = null;
    private int storeType = 0;
    private String storePassword = "";
    private String store = "";
    private KeyCertificate selected = null;

    public CertificateManager(CertificateListener listener) {
        this.listener = listener;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }

    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }

    public void setStore(String store) {
        this.store = store;
    }

    /**
     * Reports each certificate of the store to the listener; the flag is set for those with a
     * private key.
     */
    public void listCertificates() {
        CertificateStore certs = new CertificateStore(storeType, store, storePassword);
        for (String alias : certs.getAliases()) {
            KeyCertificate cert = certs.getCertificate(alias);
            listener.onCertificate(cert.getEncoded(), cert.getSubject(), cert.getIssuer(), alias, cert.hasPrivateKey());
        }
    }

    /**
     * Selects the certificate with the subject ("*" = the first with a private key).
     */
    public void selectCertificate(int storeType, String store, String password, String subject) {
        selected = new KeyCertificate(storeType, store, password, subject);
    }

    /**
     * The subject of the selected certificate.
     */
    public String getSubject() {
        return selected == null ? "" : selected.getSubject();
    }

    /**
     * The end of the selected certificate's validity, as As2Util.parseDate reads it.
     */
    public String getExpirationDate() {
        return selected == null ? "" : As2Util.dateToString(selected.getCertificate().getNotAfter());
    }
}
