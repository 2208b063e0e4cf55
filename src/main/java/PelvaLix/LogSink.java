package PelvaLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The log files of one message: <base>.log, .err, .req, .dat, .mdn, .etag and .debug. open takes
 * the directory from the engine's log directory (its url) and the name from its log file name
 * template; %Timestamp% is replaced here and every other %Variable%, in the directory too (for
 * example ".../Sent/%MessageID%"), by the engine. The directories are created, and a "-n" suffix
 * keeps the name from reusing the files of another message.
 */
public class LogSink
{
   private static final String[] extensions = { ".log", ".err", ".req", ".dat", ".mdn", ".etag", ".debug" };

   private String basePath = "";
   private boolean active = false;

   public LogSink()
   {
   }

   /**
    * Opens the log of a sender; its variables are resolved by appendTemplateValue.
    */
   public void open(final AS2Sender owner) throws AS2Exception
   {
      open(owner.url, owner.getLogFilename(), new LogVariableResolver()
      {
         public boolean appendVariable(StringBuffer buffer, String variable)
         {
            return owner.appendTemplateValue(buffer, variable);
         }
      });
   }

   /**
    * Opens the log of a receiver.
    */
   public void open(As2Receiver owner) throws AS2Exception
   {
      open(owner.url, owner.getLogFilename(), owner);
   }

   private void open(String directory, String fileName, LogVariableResolver resolver) throws AS2Exception
   {
      String timestamp = Timestamps.now("yyyy-MM-dd-HH-mm-ss-SSS");
      File dir = new File(expand(directory, timestamp, resolver));
      dir.mkdirs();

      String base = new File(dir, expand(fileName, timestamp, resolver)).getPath();
      String path = base;
      for (int n = 1; exists(path); n++)
         path = base + "-" + n;

      basePath = path;
      active = true;
   }

   private static boolean exists(String path)
   {
      for (int i = 0; i < extensions.length; i++)
      {
         if (new File(path + extensions[i]).exists())
            return true;
      }
      return false;
   }

   // Replaces each %Variable%; an unknown one stays as it is.
   private static String expand(String template, String timestamp, LogVariableResolver resolver)
   {
      StringBuffer result = new StringBuffer();
      int pos = 0;

      while (pos < template.length())
      {
         int start = template.indexOf('%', pos);
         int end = start == -1 ? -1 : template.indexOf('%', start + 1);

         if (end == -1)
         {
            result.append(template.substring(pos));
            break;
         }

         result.append(template, pos, start);
         String variable = template.substring(start + 1, end);

         if (variable.equalsIgnoreCase("Timestamp"))
            result.append(timestamp);
         else if (!resolver.appendVariable(result, variable))
            result.append('%').append(variable).append('%');

         pos = end + 1;
      }

      return result.toString();
   }

   /**
    * Opens the last log again.
    */
   public void reopen()
   {
      active = basePath.length() > 0;
   }

   /**
    * Stops logging until the next open.
    */
   public void disable()
   {
      active = false;
   }

   public boolean isActive()
   {
      return active;
   }

   /**
    * The same as isActive.
    */
   public boolean isEnabled()
   {
      return isActive();
   }

   /**
    * The path of the log files without their extension.
    */
   public String getPath()
   {
      return basePath;
   }

   /**
    * The same as getPath.
    */
   public String getBasePath()
   {
      return getPath();
   }

   /**
    * Appends text to the log file with this extension.
    */
   public void write(String extension, String text) throws AS2Exception
   {
      write(extension, StringBytes.getBytes(text));
   }

   /**
    * Appends data to the log file with this extension.
    */
   public void write(String extension, byte[] data) throws AS2Exception
   {
      if (!active || data == null)
         return;

      File file = new File(basePath + extension);
      try
      {
         FileOutputStream out = new FileOutputStream(file, true);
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
         throw new AS2Exception(701, "Unable to write log file " + file.getName() + ": " + AS2Exception.describe(e));
      }
   }
}
