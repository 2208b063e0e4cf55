// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

/** An operation error: a code, a message and optional details. */
public class RSBException extends Exception {
    private final String code;
    private final String details;

    public RSBException(String code, String message) {
        this(code, message, null);
    }

    public RSBException(String code, String message, String details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + getMessage() + (details == null || details.isEmpty() ? "" : "\n" + details);
    }
}
