package PelvaLix;

/**
 * Interface exposing the required methods to send data to a network. It receives an AS2Sender's
 * transfer events (StatusListener) through these methods.
 */
public interface NetworkSink extends StatusListener
{
    /**
     * Sends text to the network.
     * @param messageId MessageId.
     * @param text Text to send.
     */
    public void sendText(int messageId, String text);

    /**
     * Sends a message to the network.
     * @param messageId MessageId.
     * @param text Text to send.
     */
    public void sendMessage(int messageId, String text);

    /**
     * Sends a numeric code.
     * @param code Code to send.
     */
    public void sendCode(int code);

    /**
     * Sends a status message.
     * @param code Status code.
     * @param text Status text.
     */
    public void sendStatus(int code, String text);

    /**
     * Sends a key-value pair.
     * @param pair Key.
     * @param value Value.
     */
    public void sendPair(String pair, String value);

    /**
     * Sends a data block.
     * @param data Data block.
     * @param blockType Block type.
     * @param blockInfo Info for block.
     * @param blockId Block id, if any.
     * @param crc Flags for the block.
     */
    public void sendBlock(byte[] data, String blockType, String blockInfo, String blockId, boolean []crc);

    /**
     * Sends a text line.
     * @param line Line to send.
     */
    public void sendLine(String line);

    /**
     * Sends a numeric value.
     * @param value Value to send.
     */
    public void sendNumber(int value);

    /**
     * Sends a record.
     * @param recordType Record type.
     * @param recordValue Record number.
     * @param delims Delimiter value.
     * @param data Raw data
     */
    public void sendRecord(int recordType, long recordValue, int delims, byte []data);

    default void onConnected(int statusCode, String description) { sendText(statusCode, description); }

    default void onDisconnected(int statusCode, String description) { sendMessage(statusCode, description); }

    default void onEndTransfer(int direction) { sendCode(direction); }

    default void onHeader(String field, String value) { sendPair(field, value); }

    default void onStartTransfer(int direction) { sendNumber(direction); }

    default void onStatus(int httpCode, String statusLine) { sendStatus(httpCode, statusLine); }

    default void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) { sendRecord(direction, bytesTransferred, percentDone, data); }
}
