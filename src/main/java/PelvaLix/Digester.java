package PelvaLix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest fed in pieces. The algorithm is named as in MIC headers: "md5", "sha1",
 * "sha-224", "sha-256", "sha-384" or "sha-512".
 */
class Digester {
    private String algorithm = "";
    private MessageDigest digest = null;

    Digester(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * The JCA name of a MIC algorithm name ("sha-256" gives "SHA-256", "sha1" gives "SHA-1").
     */
    static String jcaName(String algorithm) {
        String name = algorithm.toUpperCase();
        if (name.startsWith("SHA") && !name.startsWith("SHA-")) {
            name = "SHA-" + name.substring(3);
        }
        return name;
    }

    /**
     * Starts a new digest.
     */
    void init() throws AS2Exception {
        try {
            digest = MessageDigest.getInstance(jcaName(algorithm));
        } catch (NoSuchAlgorithmException e) {
            throw new AS2Exception(e, 220, "Unknown hash algorithm: " + algorithm);
        }
    }

    void update(byte[] data) {
        digest.update(data);
    }

    void updateRange(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    /**
     * The digest of everything fed since init.
     */
    byte[] finish() {
        return digest.digest();
    }
}
