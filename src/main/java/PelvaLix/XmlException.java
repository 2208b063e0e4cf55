package PelvaLix;

/**
 * Error of the XML readers: a document that is not well formed, or a path that selects nothing.
 */
public class XmlException extends BerException
{
   /** The error code (also getCode()). */
   public int code;

   public XmlException(int code, String message)
   {
      super(code, message);
      this.code = code;
   }
}
