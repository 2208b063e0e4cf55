package PelvaLix;

import belvomex.RSBContext;
import belvomex.RSBItem;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Static helpers of the operations: empty and default values, parsing, text of numbers, dates and
 * errors, and paths and files. Names that callers use for the same thing hand on to one body.
 */
public class As2Util
{
   /** Line end of the text files and messages written by the operations. */
   public static final String NEWLINE = "\r\n";

   /** The date pattern of the "s" (sortable) format; parseDate reads it. */
   private static final String SORTABLE = "yyyy-MM-dd'T'HH:mm:ss";

   private static final long DAY = 24L * 60 * 60 * 1000;

   // ---------------------------------------------------------------- empty and default values

   /**
    * True for null or "".
    */
   public static boolean isEmpty(String value)
   {
      return value == null || value.length() == 0;
   }

   /**
    * Same as isEmpty.
    */
   public static boolean isNullOrEmpty(String value)
   {
      return isEmpty(value);
   }

   /**
    * value, or def when value is null ("" is kept).
    */
   public static String valueOrDefault(String value, String def)
   {
      return value == null ? def : value;
   }

   /**
    * value, or def when value is null or "".
    */
   public static String defaultIfEmpty(String value, String def)
   {
      return isEmpty(value) ? def : value;
   }

   /**
    * value without leading and trailing white space; "" for null.
    */
   public static String trim(String value)
   {
      return value == null ? "" : value.trim();
   }

   // ---------------------------------------------------------------- parsing

   /**
    * true/yes/on/1 give true and false/no/off/0 false, in any case; anything else gives def.
    */
   public static boolean toBoolean(String value, boolean def)
   {
      String v = trim(value).toLowerCase();
      if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1"))
         return true;
      if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0"))
         return false;
      return def;
   }

   /**
    * Same as toBoolean.
    */
   public static boolean parseBoolean(String value, boolean def)
   {
      return toBoolean(value, def);
   }

   /**
    * Same as toBoolean.
    */
   public static boolean getBoolean(String value, boolean def)
   {
      return toBoolean(value, def);
   }

   /**
    * The decimal number in value, or def when value is empty or not a number.
    */
   public static int toInt(String value, int def)
   {
      try
      {
         return Integer.parseInt(trim(value));
      }
      catch (NumberFormatException e)
      {
         return def;
      }
   }

   /**
    * Same as toInt.
    */
   public static int parseInt(String value, int def)
   {
      return toInt(value, def);
   }

   /**
    * Same as toInt.
    */
   public static int withDefault(String value, int def)
   {
      return toInt(value, def);
   }

   // ---------------------------------------------------------------- text of values

   public static String longToString(long value)
   {
      return Long.toString(value);
   }

   /**
    * Same as longToString.
    */
   public static String stringOf(long value)
   {
      return longToString(value);
   }

   public static String intToString(int value)
   {
      return longToString(value);
   }

   /**
    * The text of a send status code, as results and error codes carry it (1 = sent, waiting for
    * an asynchronous MDN; 2 = sent). Same as intToString.
    */
   public static String statusText(int status)
   {
      return intToString(status);
   }

   /**
    * "True" or "False".
    */
   public static String booleanToString(boolean value)
   {
      return value ? "True" : "False";
   }

   // ---------------------------------------------------------------- bytes

   /**
    * The bytes of text in the named charset.
    */
   public static byte[] getBytes(String text, String charset)
   {
      try
      {
         return text.getBytes(charset);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * Same as getBytes.
    */
   public static byte[] toBytes(String text, String charset)
   {
      return getBytes(text, charset);
   }

   // ---------------------------------------------------------------- formatting

   /**
    * pattern with each {i} replaced by args[i]. Quotes have no meaning here.
    */
   public static String format(String pattern, String[] args)
   {
      String text = pattern;
      for (int i = 0; i < args.length; i++)
      {
         text = text.replace("{" + i + "}", String.valueOf(args[i]));
      }
      return text;
   }

   /**
    * Same as format(String,String[]).
    */
   public static String formatMessage(String pattern, String[] args)
   {
      return format(pattern, args);
   }

   /**
    * date in the given format: "s" is the sortable form yyyy-MM-ddTHH:mm:ss, anything else a
    * SimpleDateFormat pattern.
    */
   public static String format(Date date, String spec)
   {
      return new SimpleDateFormat("s".equals(spec) ? SORTABLE : spec).format(date);
   }

   /**
    * Same as format(Date,String).
    */
   public static String formatDate(Date date, String pattern)
   {
      return format(date, pattern);
   }

   /**
    * date in the sortable form (format "s").
    */
   public static String formatDate(Date date)
   {
      return format(date, "s");
   }

   /**
    * Same as formatDate(Date).
    */
   public static String dateToString(Date date)
   {
      return formatDate(date);
   }

   // ---------------------------------------------------------------- dates

   public static Date now()
   {
      return new Date();
   }

   public static Date addSeconds(Date date, int seconds)
   {
      return new Date(date.getTime() + seconds * 1000L);
   }

   /**
    * Negative when first is before second, 0 when they are equal, positive after.
    */
   public static int compareTimes(Date first, Date second)
   {
      return first.compareTo(second);
   }

   /**
    * Whole days from second to first (negative when first is earlier).
    */
   public static int daysBetween(Date first, Date second)
   {
      return (int)((first.getTime() - second.getTime()) / DAY);
   }

   /**
    * Reads a date in the sortable form that dateToString and format(date, "s") write.
    */
   public static Date parseDate(String text) throws ParseException
   {
      return new SimpleDateFormat(SORTABLE).parse(text);
   }

   /**
    * Milliseconds of a time interval written [d.]hh:mm[:ss], or a whole number of days.
    */
   public static long parseDuration(String text) throws As2Exception
   {
      try
      {
         String t = text.trim();
         int colon = t.indexOf(':');
         if (colon < 0)
            return Long.parseLong(t) * DAY;

         long days = 0;
         int dot = t.indexOf('.');
         if (dot >= 0 && dot < colon)
         {
            days = Long.parseLong(t.substring(0, dot));
            t = t.substring(dot + 1);
         }
         String[] parts = t.split(":");
         long seconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60
               + (parts.length > 2 ? Long.parseLong(parts[2]) : 0);
         return days * DAY + seconds * 1000;
      }
      catch (RuntimeException e)
      {
         throw new As2Exception("Invalid time interval: " + text);
      }
   }

   /**
    * A time interval in milliseconds written as parseDuration reads it: [d.]hh:mm:ss.
    */
   public static String formatDuration(long millis)
   {
      long days = millis / DAY;
      long seconds = (millis % DAY) / 1000;
      String time = String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
      return days > 0 ? days + "." + time : time;
   }

   // ---------------------------------------------------------------- paths

   /**
    * dir and name joined by a separator, as given (nothing is resolved). An empty name gives "",
    * an empty dir or an absolute name gives the name.
    */
   public static String combinePath(String dir, String name)
   {
      if (isEmpty(name))
         return "";
      if (isEmpty(dir) || new File(name).isAbsolute())
         return name;
      if (dir.endsWith("/") || dir.endsWith(File.separator))
         return dir + name;
      return dir + File.separator + name;
   }

   /**
    * Same as combinePath.
    */
   public static String joinPath(String dir, String name)
   {
      return combinePath(dir, name);
   }

   /**
    * The file name part of path.
    */
   public static String getFileName(RSBContext context, String path)
   {
      return new File(path).getName();
   }

   /**
    * The file name part of path, which is safe to use as a file name (same as getFileName).
    */
   public static String encodeFileName(RSBContext context, String path)
   {
      return getFileName(context, path);
   }

   /**
    * The path of name's file name in dir.
    */
   public static String buildPath(RSBContext context, String name, String dir)
   {
      return combinePath(dir, getFileName(context, name));
   }

   /**
    * The extension of the file name in path with its leading '.', or "" when it has none.
    */
   public static String getExtension(String path)
   {
      String name = new File(path).getName();
      int dot = name.lastIndexOf('.');
      return dot < 0 ? "" : name.substring(dot);
   }

   // ---------------------------------------------------------------- files

   /**
    * True when a file or directory is at path.
    */
   public static boolean exists(String path)
   {
      return path != null && new File(path).exists();
   }

   /**
    * True when a file (not a directory) is at path.
    */
   public static boolean fileExists(String path)
   {
      return path != null && new File(path).isFile();
   }

   public static boolean isDirectory(String path)
   {
      return path != null && new File(path).isDirectory();
   }

   public static boolean isHidden(String path)
   {
      return new File(path).isHidden();
   }

   public static long fileLength(String path)
   {
      return new File(path).length();
   }

   /**
    * Creates the directory and any missing parents; true when it exists afterwards.
    */
   public static boolean createDirectory(String path)
   {
      File dir = new File(path);
      return dir.mkdirs() || dir.isDirectory();
   }

   public static boolean deleteFile(String path)
   {
      return new File(path).delete();
   }

   /**
    * Deletes the directory with everything in it.
    */
   public static boolean deleteDirectory(String path)
   {
      File[] children = new File(path).listFiles();
      if (children != null)
      {
         for (int i = 0; i < children.length; i++)
         {
            if (children[i].isDirectory())
               deleteDirectory(children[i].getPath());
            else
               children[i].delete();
         }
      }
      return new File(path).delete();
   }

   /**
    * Moves the file or directory source into target when target is an existing directory, and
    * otherwise renames it to target (replacing a file there). Returns true; a failure throws.
    */
   public static boolean moveFile(String source, String target)
   {
      File from = new File(source);
      File to = new File(target);
      if (to.isDirectory())
         to = new File(to, from.getName());
      try
      {
         Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException("Could not move " + source + " to " + target + ": " + errorMessage(e), e);
      }
      return true;
   }

   /**
    * Full paths of the files in dir whose names match the wildcard (case ignored); empty when dir
    * has none or does not exist.
    */
   public static String[] listFiles(String dir, String wildcard)
   {
      return list(dir, wildcard, true, false);
   }

   /**
    * Same as listFiles.
    */
   public static String[] findFiles(String dir, String wildcard)
   {
      return listFiles(dir, wildcard);
   }

   /**
    * As listFiles, for the directories in dir.
    */
   public static String[] listDirectories(String dir, String wildcard)
   {
      return list(dir, wildcard, false, true);
   }

   /**
    * As listFiles, for the files and directories in dir.
    */
   public static String[] listNames(String dir, String wildcard)
   {
      return list(dir, wildcard, true, true);
   }

   private static String[] list(String dir, String wildcard, boolean files, boolean dirs)
   {
      Vector found = new Vector();
      File[] entries = dir == null ? null : new File(dir).listFiles();
      if (entries != null)
      {
         for (int i = 0; i < entries.length; i++)
         {
            boolean isDir = entries[i].isDirectory();
            if ((isDir ? dirs : files) && WildcardMatcher.matchIgnoreCase(entries[i].getName(), wildcard))
               found.add(entries[i].getPath());
         }
      }
      return (String[])found.toArray(new String[found.size()]);
   }

   /**
    * The bytes of a file; the path goes through the host's mapPath.
    */
   public static byte[] readFile(RSBContext context, String path) throws As2Exception
   {
      try
      {
         return Files.readAllBytes(new File(context.mapPath(path)).toPath());
      }
      catch (IOException e)
      {
         throw new As2Exception(e);
      }
   }

   /**
    * Same as readFile.
    */
   public static byte[] readBytes(RSBContext context, String path) throws As2Exception
   {
      return readFile(context, path);
   }

   /**
    * Writes data to a file (the path goes through the host's mapPath): appended when append is
    * set, else replacing the file when overwrite is set; with neither, an existing file is an
    * error.
    */
   public static void writeFile(RSBContext context, byte[] data, String path, boolean overwrite, boolean append)
         throws As2Exception
   {
      File file = new File(context.mapPath(path));
      if (!overwrite && !append && file.exists())
         throw new As2Exception("The file " + path + " already exists.");
      try
      {
         java.io.FileOutputStream out = new java.io.FileOutputStream(file, append);
         try
         {
            out.write(data);
         }
         finally
         {
            out.close();
         }
      }
      catch (IOException e)
      {
         throw new As2Exception(e);
      }
   }

   /**
    * The text of an XML file's bytes (UTF-8), without a leading byte order mark.
    */
   public static String normalize(byte[] data)
   {
      String text = new String(data, StandardCharsets.UTF_8);
      return text.startsWith("\uFEFF") ? text.substring(1) : text;
   }

   /**
    * The attributes of item whose names match pattern (e.g. "prop:*"), keyed by the rest of the
    * name in lower case.
    */
   public static Hashtable getSubTable(RSBItem item, String pattern)
   {
      Hashtable table = new Hashtable();
      String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
      String[] names = item.listAttrs(pattern);
      for (int i = 0; i < names.length; i++)
      {
         String value = item.getAttr(names[i]);
         if (value != null)
            table.put(names[i].substring(Math.min(prefix.length(), names[i].length())).toLowerCase(), value);
      }
      return table;
   }

   /**
    * value split at each occurrence of separator (taken literally), each part trimmed; with
    * removeEmpty the empty parts are left out. null when value is empty or no part is left.
    */
   public static String[] split(String value, boolean removeEmpty, String separator)
   {
      if (isNullOrEmpty(value))
         return null;
      String[] parts = trim(value).split(Pattern.quote(separator));
      if (removeEmpty)
      {
         Vector kept = new Vector();
         for (int i = 0; i < parts.length; i++)
         {
            if (!isNullOrEmpty(parts[i]))
               kept.add(parts[i]);
         }
         if (kept.size() == 0)
            return null;
         parts = (String[])kept.toArray(new String[kept.size()]);
      }
      for (int i = 0; i < parts.length; i++)
      {
         parts[i] = trim(parts[i]);
      }
      return parts;
   }

   // ---------------------------------------------------------------- errors

   /**
    * The message of an error, or its class name when it has none.
    */
   public static String errorMessage(Throwable error)
   {
      return AS2Exception.describe(error);
   }

   /** Same as errorMessage. */
   public static String exceptionMessage(Throwable error)
   {
      return errorMessage(error);
   }

   /** Same as errorMessage. */
   public static String getErrorMessage(Throwable error)
   {
      return errorMessage(error);
   }

   /** Same as errorMessage. */
   public static String describe(Throwable error)
   {
      return errorMessage(error);
   }

   /** Same as errorMessage. */
   public static String exceptionText(Throwable error)
   {
      return errorMessage(error);
   }

   /**
    * A new line and the stack trace of an error, to follow its message.
    */
   public static String stackTrace(Throwable error)
   {
      StringWriter text = new StringWriter();
      error.printStackTrace(new PrintWriter(text));
      return NEWLINE + text.toString();
   }

   /** Same as stackTrace. */
   public static String getStackTrace(Throwable error)
   {
      return stackTrace(error);
   }

   /** Same as stackTrace. */
   public static String errorDetail(Throwable error)
   {
      return stackTrace(error);
   }

   /** Same as stackTrace. */
   public static String exceptionDetails(Throwable error)
   {
      return stackTrace(error);
   }
}
