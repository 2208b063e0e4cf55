package PelvaLix;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passes what is written on to a stream and keeps a digest of it. The algorithm is named as in
 * MIC headers ("SHA1", "sha-256", "md5" ...).
 */
class HashingOutputStream extends DigestOutputStream {
    HashingOutputStream(String algorithm, OutputStream out) throws AS2Exception {
        super(out, newDigest(algorithm));
    }

    private static MessageDigest newDigest(String algorithm) throws AS2Exception {
        try {
            return MessageDigest.getInstance(Digester.jcaName(algorithm));
        } catch (NoSuchAlgorithmException e) {
            throw new AS2Exception(e, 220, "Unknown hash algorithm: " + algorithm);
        }
    }

    /**
     * The digest of everything written.
     */
    public byte[] getDigest() {
        return getMessageDigest().digest();
    }
}
