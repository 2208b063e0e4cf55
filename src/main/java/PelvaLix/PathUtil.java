package PelvaLix;

/**
 * Path helper of the engine.
 */
public class PathUtil
{
   /** Same as As2Util.combinePath. */
   public static String combine(String dir, String name)
   {
      return As2Util.combinePath(dir, name);
   }
}
