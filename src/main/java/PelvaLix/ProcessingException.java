package PelvaLix;

import java.io.IOException;

/**
 * Coded error of the MIME and temporary-file helpers.
 */
public class ProcessingException extends AS2Exception
{
   public ProcessingException(int code, String message)
   {
      super(code, message);
   }

   /**
    * The text of an I/O error (AS2Exception.describe).
    */
   public static String getDetails(IOException e)
   {
      return describe(e);
   }
}
