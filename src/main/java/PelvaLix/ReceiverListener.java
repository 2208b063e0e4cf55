package PelvaLix;

/**
 * Receives the events of an As2Receiver: errors, headers, recipient entries and warnings, messages,
 * and the TLS server certificate check of its asynchronous MDN post. A Sink is one: it supplies
 * these events through its own methods.
 */
public interface ReceiverListener extends HeaderListener, HttpSender
{
   void notifyMessage(String message);

   void checkServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept);
}
