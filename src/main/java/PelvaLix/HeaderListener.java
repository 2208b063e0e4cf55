/*
 * Message sink that also receives headers as name and value pairs.
 */
package PelvaLix;

public interface HeaderListener
    extends MessageSink {
    void setHeader(String name, String value);
}
