package PelvaLix;

/**
 * SHA implementation.
 */
public class Sha1Digest extends SecureHashBase
{
    /**
     * Constructs for SHA-1.
     * @throws DigestException
     */
    public Sha1Digest()
        throws DigestException
    {
        // Builds an unkeyed instance.
        this(null);
    }

    /**
     * Constructs for SHA-1.
     * @param key Optional key bytes, may be null.
     * @throws DigestException
     */
    public Sha1Digest(byte[] key)
        throws DigestException
    {
        // Passes the name "SHA1" and the optional key to the base.
        super("SHA1", key);
    }
}
