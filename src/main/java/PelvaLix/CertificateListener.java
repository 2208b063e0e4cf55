package PelvaLix;

/**
 * Receives the certificates that a CertificateManager reports.
 */
public interface CertificateListener {
    /**
     * One certificate of a store: its DER encoding, subject, issuer, name in the store, and whether
     * it has a private key.
     */
    void onCertificate(byte[] cert, String subject, String issuer, String alias, boolean hasPrivateKey);
}
