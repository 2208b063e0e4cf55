package PelvaLix;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The payload of a message. To send, it is taken from a stream, a file path or bytes, with a file
 * name and a content type. A received payload is held as bytes or as the file it was written to,
 * or is written to an output stream (null = write files).
 */
public class MessageBody
{
   private InputStream inputStream = null;
   private String filePath = "";
   private byte[] bytes = null;
   private String fileName = "";
   private String contentType = "";
   private OutputStream outputStream = null;
   private String localFileName = "";

   public MessageBody()
   {
   }

   public InputStream getInputStream()
   {
      return inputStream;
   }

   /**
    * The file holding the data: the file to send, or the file a received payload was written to.
    */
   public String getFilePath()
   {
      return filePath;
   }

   public void setFilePath(String path)
   {
      filePath = path == null ? "" : path;
   }

   public byte[] getBytes()
   {
      return bytes;
   }

   public void setBytes(byte[] data)
   {
      bytes = data;
   }

   /**
    * The same as getBytes.
    */
   public byte[] getData()
   {
      return getBytes();
   }

   /**
    * The same as setBytes.
    */
   public void setData(byte[] data)
   {
      setBytes(data);
   }

   public String getFileName()
   {
      return fileName;
   }

   public void setFileName(String name)
   {
      fileName = name == null ? "" : name;
   }

   public String getContentType()
   {
      return contentType;
   }

   public void setContentType(String type)
   {
      contentType = type == null ? "" : type;
   }

   /**
    * Where a received payload is written; null writes files.
    */
   public OutputStream getOutputStream()
   {
      return outputStream;
   }

   public String getLocalFileName()
   {
      return localFileName;
   }

   public void setLocalFileName(String name)
   {
      localFileName = name == null ? "" : name;
   }

   /**
    * The name of the receiver's temporary file; the payload keeps no use for it.
    */
   public void setTempFileName(String name)
   {
   }

   /**
    * Clears the received payload and its names; the output stream stays.
    */
   public void reset()
   {
      inputStream = null;
      filePath = "";
      bytes = null;
      fileName = "";
      contentType = "";
      localFileName = "";
   }
}
