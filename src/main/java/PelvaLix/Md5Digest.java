package PelvaLix;

/**
 * MD5 class.
 */
public class Md5Digest extends MacBase
{
    /**
     * Base MD5 constructor.
     * @throws DigestSetupException
     */
    public Md5Digest()
        throws DigestSetupException
    {
        this(null);
    }

    /**
     * Constructs for MD5.
     * @param key Optional key bytes, may be null.
     * @throws DigestSetupException
     */
    public Md5Digest(byte[] key)
        throws DigestSetupException
    {
        // Passes the name "MD5" and the optional key, which may be null, to MacBase.
        super("MD5", key);
    }
}
