/*
 * Receives byte ranges for each successive message layer: envelope, signature, compressed data and
 * final content.
 */
package PelvaLix;

public interface LayerSink {
    public void writeEnvelope(byte[] data, int offset, int length);
    public void writeSignature(byte[] data, int offset, int length);
    public void writeCompressed(byte[] data, int offset, int length);
    public void writeContent(byte[] data, int offset, int length);
}
