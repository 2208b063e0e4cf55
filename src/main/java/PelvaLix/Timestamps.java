package PelvaLix;

/**
 * Time stamps of the engine's logs.
 */
public class Timestamps
{
   /**
    * The current time in a SimpleDateFormat pattern (As2Util.format).
    */
   public static String now(String pattern)
   {
      return As2Util.format(As2Util.now(), pattern);
   }
}
