package PelvaLix;

/**
 * Process-wide settings of the MIME processing.
 */
class Globals {
    /** When set, MD5 is not used for message integrity checks. */
    static boolean fipsMode = false;

    /** The blank line that ends a MIME header block. */
    static String headerSeparator = "\r\n\r\n";
}
