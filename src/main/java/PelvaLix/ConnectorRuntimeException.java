package PelvaLix;

/**
 * Unchecked error of the connector library. It carries a numeric code; wrapping a coded
 * exception keeps that exception's code and message.
 */
public class ConnectorRuntimeException extends RuntimeException
{
   private int code = 0;

   public ConnectorRuntimeException(int code, String message)
   {
      super(message);
      this.code = code;
   }

   public ConnectorRuntimeException(Throwable inner, int code, String message)
   {
      super(message, inner);
      this.code = code;
   }

   public ConnectorRuntimeException(Throwable inner)
   {
      super(inner == null ? null : inner.getMessage(), inner);
      if (inner instanceof ConnectorRuntimeException)
         this.code = ((ConnectorRuntimeException)inner).getCode();
   }

   /**
    * The error code.
    */
   public int getCode()
   {
      return code;
   }

   /**
    * The error code (same as getCode).
    */
   public int getErrorCode()
   {
      return code;
   }
}
