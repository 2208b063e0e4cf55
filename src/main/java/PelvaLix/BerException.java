package PelvaLix;

/**
 * Coded error of the encoding and profile library.
 */
public class BerException extends AS2Exception
{
   public BerException(int code, String message)
   {
      super(code, message);
   }

   public BerException(Throwable inner, int code, String message)
   {
      super(inner, code, message);
   }

   public BerException(Throwable inner)
   {
      super(inner);
   }
}
