package PelvaLix;

import belvomex.RSBContext;

/**
 * Static helpers of the app task operations and the XPath navigator, under the names they use;
 * the work is As2Util's.
 */
public class AppUtils
{
   public static boolean isEmpty(String value)
   {
      return As2Util.isEmpty(value);
   }

   public static boolean fileExists(String path)
   {
      return As2Util.fileExists(path);
   }

   public static boolean toBool(String value, boolean def)
   {
      return As2Util.toBoolean(value, def);
   }

   /**
    * value split at each separator, empty parts kept (As2Util.split).
    */
   public static String[] split(String value, String separator)
   {
      return As2Util.split(value, false, separator);
   }

   /** Same as As2Util.split. */
   public static String[] tokenize(String value, boolean removeEmpty, String separator)
   {
      return As2Util.split(value, removeEmpty, separator);
   }

   /**
    * The UTF-8 bytes of XML text.
    */
   public static byte[] encode(String text)
   {
      return As2Util.getBytes(text, "UTF-8");
   }

   /**
    * The XML text of a file's bytes (As2Util.normalize).
    */
   public static String decode(byte[] data)
   {
      return As2Util.normalize(data);
   }

   public static byte[] readFile(RSBContext context, String path) throws As2Exception
   {
      return As2Util.readFile(context, path);
   }

   public static void writeFile(RSBContext context, byte[] data, String path, boolean overwrite, boolean append)
         throws As2Exception
   {
      As2Util.writeFile(context, data, path, overwrite, append);
   }
}
