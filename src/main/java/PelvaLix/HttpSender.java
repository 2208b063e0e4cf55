package PelvaLix;

/**
 * Owner or listener of an HTTP client (SenderBase). The client asks it whether to trust a TLS
 * server certificate that it cannot trust by itself: setting accept[0] to true accepts it.
 */
public interface HttpSender
{
   default void checkServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept)
   {
   }
}
