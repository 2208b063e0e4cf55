package PelvaLix;

/**
 * Static helpers of the licence format, the base of LicenseChecker. The format is not known
 * here, so these helpers fail closed: nothing is decoded or scrambled, every verification
 * refuses, and no key is generated. A licence file that is present is therefore refused too.
 */
public abstract class LicenseBase {
    /** Scrambles the stored key bytes in place; the scheme is unknown, so the bytes stay as they are. */
    static void scramble(byte[] buf, byte seed, byte step) {
    }

    /** The characters of s as bytes (ISO-8859-1). */
    static byte[] stringToBytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** len bytes from off as characters, up to the first NUL. */
    static String bytesToString(byte[] buf, int off, int len) {
        int end = off;
        while (end < off + len && buf[end] != 0)
            end++;
        return new String(buf, off, end - off, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Decodes the licence status in place; the encoding is unknown, so nothing is decoded. */
    static void decodeStatus(byte[] status, int off) {
    }

    /** No status is known, so every licence fails with code 10. */
    static boolean isKnownStatus(byte status) {
        return false;
    }

    static boolean isAnyNode(byte status) {
        return false;
    }

    /** 0 when the node value verifies; it never does. */
    static int verifyNodeKey(byte[] status, byte[] nodeKey, byte[] nodeValue, byte[] key) {
        return 1;
    }

    /** 0 when the decoded status is valid; unknown, so 10. */
    static int verifyStatus(byte[] status) {
        return 10;
    }

    static boolean hasSetupVersion(byte status) {
        return false;
    }

    public static boolean isTrial(byte status) {
        return false;
    }

    public static int daysLeft(byte[] status) {
        return 0;
    }

    /** No licence key is generated here. */
    static boolean allowsKeyGeneration(byte status) {
        return false;
    }

    static void encrypt(byte[] out, byte[] in, byte[] key) {
        throw new UnsupportedOperationException("Licence keys are not generated.");
    }
}
