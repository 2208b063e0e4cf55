package PelvaLix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One extra part of a message. On the sending side it names a file (or holds data) and its content
 * type; on the receiving side it is a part parsed from the message, whose data is in memory or in
 * a temporary file.
 */
public class Attachment
{
   protected byte[] data = null;
   protected String fileName = "";
   protected String contentType = "";
   protected String tempPath = "";

   public Attachment()
   {
   }

   /**
    * A file to attach, and its content type ("" for the default).
    */
   public Attachment(String path, String contentType)
   {
      this.fileName = path;
      this.contentType = contentType == null ? "" : contentType;
   }

   /**
    * The data, or null when it is in a file.
    */
   public byte[] getData()
   {
      return data;
   }

   /**
    * The same as getData.
    */
   public byte[] getContent()
   {
      return getData();
   }

   public void setData(byte[] data)
   {
      this.data = data;
   }

   public String getFileName()
   {
      return fileName;
   }

   public void setFileName(String fileName)
   {
      this.fileName = fileName == null ? "" : fileName;
   }

   public String getContentType()
   {
      return contentType;
   }

   public void setContentType(String contentType)
   {
      this.contentType = contentType == null ? "" : contentType;
   }

   /**
    * The temporary file that holds the data of a received part.
    */
   public String getTempPath()
   {
      return tempPath;
   }

   public void setTempPath(String tempPath)
   {
      this.tempPath = tempPath == null ? "" : tempPath;
   }

   /**
    * Writes the data, or the content of the temporary file when the data is not in memory.
    */
   public void writeTo(OutputStream out) throws AS2Exception
   {
      try
      {
         if (data != null)
         {
            out.write(data);
         }
         else if (tempPath.length() > 0)
         {
            InputStream in = new FileInputStream(tempPath);
            try
            {
               in.transferTo(out);
            }
            finally
            {
               in.close();
            }
         }
      }
      catch (IOException e)
      {
         throw new AS2Exception(e, 304, "Error writing data (" + AS2Exception.describe(e) + ").");
      }
   }
}
