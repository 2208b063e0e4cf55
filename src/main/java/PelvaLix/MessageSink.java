package PelvaLix;

/**
 * Interface for message updates.
 */
public interface MessageSink
{
    /**
     * Reports an error.
     * @param err Error number.
     * @param info Error details.
     */
    void reportError(int err, String info);

    /**
     * Called with the details of a message recipient.
     * @param issuer Issuer name of the recipient certificate.
     * @param serial Serial number of the recipient certificate, in hex.
     * @param algorithm Content encryption algorithm OID.
     */
    void recordEntry(String issuer, String serial, String algorithm);

    /**
     * Reports a warning.
     * @param warnId Warning id.
     * @param info Warning details.
     */
    void reportWarning(String warnId, String info);
}
