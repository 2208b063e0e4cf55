/*
 * Package-level AS2Exception carrying a numeric code, a message and an optional cause.
 */
package PelvaLix;

class MessageException
    extends AS2Exception {
    MessageException(int code, String message) {
        super(code, message);
    }

    MessageException(Throwable t, int code, String message) {
        super(t, code, message);
    }
}
