package PelvaLix;

/**
 * Error of signature verification: code 201 means the signer is not authenticated, 447 that
 * signed data is missing; other codes mean the integrity check failed.
 */
public class SignatureVerificationException extends AS2Exception
{
   public SignatureVerificationException(int code, String message)
   {
      super(code, message);
   }

   public SignatureVerificationException(Throwable inner, int code, String message)
   {
      super(inner, code, message);
   }
}
