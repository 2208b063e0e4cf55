package PelvaLix;

import belvomex.RSBContext;
import belvomex.RSBHttpContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Static helpers of the file processor and the receiver. Most of them are As2Util's or
 * StringBytes' under the names these callers use.
 */
public class Util
{
   /** Same as As2Util.NEWLINE. */
   public static final String lineSeparator = As2Util.NEWLINE;

   /**
    * The HTTP request and response of the call the host is serving.
    */
   public static RSBHttpContext getHttpContext(RSBContext context)
   {
      return context.getHttpContext();
   }

   // ---------------------------------------------------------------- strings

   public static boolean isEmpty(String value)
   {
      return As2Util.isEmpty(value);
   }

   public static String valueOrDefault(String value, String def)
   {
      return As2Util.valueOrDefault(value, def);
   }

   /**
    * text with every occurrence of find replaced by replacement (taken literally).
    */
   public static String replace(String text, String find, String replacement)
   {
      return text.replace(find, replacement);
   }

   /**
    * Same as replace.
    */
   public static String replaceString(String text, String find, String replacement)
   {
      return replace(text, find, replacement);
   }

   public static String[] split(String value, boolean removeEmpty, String separator)
   {
      return As2Util.split(value, removeEmpty, separator);
   }

   public static String substring(String text, int start, int end)
   {
      return text.substring(start, end);
   }

   public static String substringFrom(String text, int start)
   {
      return text.substring(start);
   }

   public static String format(String pattern, String[] args)
   {
      return As2Util.format(pattern, args);
   }

   /**
    * The value of the header name (case ignored) in a block of "Name: value" lines, with folded
    * lines joined; "" when it is not there.
    */
   public static String findHeader(String headers, String name)
   {
      Vector fields = new Vector();
      HeaderList.parseInto(fields, headers);
      return HeaderList.valueOf(fields, name);
   }

   public static String getErrorMessage(Throwable error)
   {
      return As2Util.getErrorMessage(error);
   }

   // ---------------------------------------------------------------- bytes

   public static byte[] getBytes(String text, String charset)
   {
      return As2Util.getBytes(text, charset);
   }

   /** Same as StringBytes.toBytes. */
   public static byte[] stringToBytes(String text)
   {
      return StringBytes.toBytes(text);
   }

   /** Same as StringBytes.toText. */
   public static String bytesToString(byte[] data)
   {
      return StringBytes.toText(data);
   }

   /** Same as StringBytes.encode. */
   public static byte[] encodeBytes(byte[] data, boolean lineBreaks)
   {
      return StringBytes.encode(data, lineBreaks);
   }

   public static boolean bytesEqual(byte[] first, byte[] second)
   {
      return Arrays.equals(first, second);
   }

   // ---------------------------------------------------------------- numbers and dates

   public static int parseInt(String value, int def)
   {
      return As2Util.toInt(value, def);
   }

   public static Date now()
   {
      return As2Util.now();
   }

   public static Date addMinutes(Date date, int minutes)
   {
      return As2Util.addSeconds(date, minutes * 60);
   }

   public static String formatDate(Date date, String pattern)
   {
      return As2Util.formatDate(date, pattern);
   }

   /**
    * date in the short date form of the default locale.
    */
   public static String formatShortDate(Date date)
   {
      return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
   }

   /**
    * date in the long date form of the default locale.
    */
   public static String formatLongDate(Date date)
   {
      return DateFormat.getDateInstance(DateFormat.LONG).format(date);
   }

   // ---------------------------------------------------------------- paths and files

   public static String combinePath(String dir, String name)
   {
      return As2Util.combinePath(dir, name);
   }

   /**
    * The directory part of path, or null when it has none.
    */
   public static String getDirectory(String path)
   {
      return new File(path).getParent();
   }

   public static String getFileName(RSBContext context, String path)
   {
      return As2Util.getFileName(context, path);
   }

   /**
    * The file name part of path without its last extension.
    */
   public static String getFileNameWithoutExtension(RSBContext context, String path)
   {
      String name = getFileName(context, path);
      return name.substring(0, name.length() - getExtension(name).length());
   }

   public static String getExtension(String path)
   {
      return As2Util.getExtension(path);
   }

   public static boolean createDirectory(RSBContext context, String path)
   {
      return As2Util.createDirectory(path);
   }

   /**
    * The path of name's file name in folder (same as As2Util.buildPath).
    */
   public static String resolvePath(RSBContext context, String name, String folder)
   {
      return As2Util.buildPath(context, name, folder);
   }

   /** Same as As2Util.moveFile. */
   public static boolean renameFile(String source, String target)
   {
      return As2Util.moveFile(source, target);
   }

   public static boolean deleteFile(String path)
   {
      return As2Util.deleteFile(path);
   }

   public static String[] listFiles(String dir, String wildcard)
   {
      return As2Util.listFiles(dir, wildcard);
   }

   public static InputStream openFile(String path)
   {
      try
      {
         return new FileInputStream(path);
      }
      catch (FileNotFoundException e)
      {
         throw new AS2Exception(e);
      }
   }

   public static void writeFile(RSBContext context, byte[] data, String path, boolean overwrite, boolean append)
         throws As2Exception
   {
      As2Util.writeFile(context, data, path, overwrite, append);
   }
}
