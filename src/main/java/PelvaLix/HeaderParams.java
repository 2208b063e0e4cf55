package PelvaLix;

import java.util.Vector;

/**
 * Parameter lists ("a=1; b=2") under the names the receiver uses; the work is HeaderParam's.
 */
class HeaderParams
{
   public static Vector parse(String parameters)
   {
      return HeaderParam.parseList(parameters);
   }

   public static String get(Vector parameters, String name)
   {
      return HeaderParam.findValue(parameters, name);
   }
}
