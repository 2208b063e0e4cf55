package PelvaLix;

import belvomex.RSBException;

/**
 * Operation error of the AS2 operations.
 */
public class As2Exception extends RSBException {
    public As2Exception(String message) {
        super("as2", message);
    }

    public As2Exception(Exception ex) {
        super("as2", ex.getMessage());
    }
}
