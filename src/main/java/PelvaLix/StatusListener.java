package PelvaLix;

/**
 * Receives the transfer events of an AS2Sender. A NetworkSink is one: it supplies these events
 * through its own methods.
 */
public interface StatusListener
{
   void onConnected(int statusCode, String description);

   void onDisconnected(int statusCode, String description);

   void onStatus(int httpCode, String statusLine);

   void onHeader(String field, String value);

   void onStartTransfer(int direction);

   void onEndTransfer(int direction);

   void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data);
}
