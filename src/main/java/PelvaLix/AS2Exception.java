package PelvaLix;

/**
 * Coded error of the AS2 engine. Wrapping an AS2Exception keeps its code and message.
 */
public class AS2Exception extends ConnectorRuntimeException
{
   public AS2Exception(int code, String message)
   {
      super(code, message);
   }

   public AS2Exception(Throwable inner, int code, String message)
   {
      super(inner, code, message);
   }

   public AS2Exception(Throwable inner)
   {
      super(inner);
   }

   /**
    * The text of an exception: its message, or its class name when it has none.
    */
   public static String describe(Throwable t)
   {
      return describe(t, false);
   }

   /**
    * As describe(t); withCause adds the messages of the causes.
    */
   public static String describe(Throwable t, boolean withCause)
   {
      if (t == null)
         return "";
      String text = t.getMessage() == null || t.getMessage().length() == 0 ? t.getClass().getName() : t.getMessage();
      if (withCause && t.getCause() != null && t.getCause() != t)
         text += ": " + describe(t.getCause(), true);
      return text;
   }
}
