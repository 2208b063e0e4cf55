package PelvaLix;

/**
 * Interface for message updates.
 */
public interface MessageSink
{
    /**
     * Reports an error.
     * @param code Error number.
     * @param message Error details.
     */
    void reportError(int code, String message);

    /**
     * Called with the details of a message recipient.
     * @param issuer Issuer name of the recipient certificate.
     * @param serial Serial number of the recipient certificate, in hex.
     * @param algorithm Content encryption algorithm OID.
     */
    void recordEntry(String issuer, String serial, String algorithm);

    /**
     * Reports a warning.
     * @param code Warning id.
     * @param message Warning details.
     */
    void reportWarning(String code, String message);
}
