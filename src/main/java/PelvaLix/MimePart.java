package PelvaLix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One part of a MIME message: its headers and its body. The body comes from data, a file or a
 * stream; the headers are built from the content type, charset, transfer encoding, disposition and
 * content id, or are given as text. A part is an Attachment, so parsed parts are read as both.
 */
public class MimePart extends Attachment
{
   /** Transfer encodings: binary (the body as it is) and base64. */
   public static final int ENCODING_BINARY = 2;
   public static final int ENCODING_BASE64 = 4;

   private String headerText = null;
   private String contentDisposition = "";
   private String charset = "";
   private String contentId = "";
   private int encoding = 0;
   private String filePath = "";
   private InputStream stream = null;

   public MimePart()
   {
   }

   /**
    * A part whose body is read from the stream.
    */
   public MimePart(InputStream stream)
   {
      this.stream = stream;
   }

   /**
    * A part with the given header lines and body. Its content type and file name are taken from
    * the headers.
    */
   public MimePart(String headers, byte[] body)
   {
      headerText = headers == null ? "" : headers;
      data = body;

      Vector fields = new Vector();
      HeaderList.parseInto(fields, headerText);
      contentType = HeaderList.valueOf(fields, "Content-Type");
      contentDisposition = HeaderList.valueOf(fields, "Content-Disposition");
      contentId = HeaderList.valueOf(fields, "Content-ID");

      if (contentDisposition.indexOf(';') != -1)
         fileName = HeaderParam.findValue(HeaderParam.parseList(contentDisposition.substring(contentDisposition.indexOf(';') + 1)), "filename");
   }

   public void setContentDisposition(String disposition)
   {
      contentDisposition = disposition == null ? "" : disposition;
   }

   /**
    * The charset added to the content type; "" for none.
    */
   public void setCharset(String charset)
   {
      this.charset = charset == null ? "" : charset;
   }

   public String getContentId()
   {
      return contentId;
   }

   public void setContentId(String contentId)
   {
      this.contentId = contentId == null ? "" : contentId;
   }

   /**
    * The transfer encoding of the body: ENCODING_BINARY or ENCODING_BASE64 (0 = none given).
    */
   public void setEncoding(int encoding)
   {
      this.encoding = encoding;
   }

   /**
    * A file to take the body from; its name becomes the part's file name.
    */
   public void setFilePath(String path)
   {
      filePath = path == null ? "" : path;
      if (filePath.length() > 0)
         fileName = new File(filePath).getName();
   }

   public void setStream(InputStream stream)
   {
      this.stream = stream;
   }

   /**
    * The header lines of the part, each ending in CRLF.
    */
   public String getHeaderText()
   {
      if (headerText != null)
      {
         if (headerText.length() > 0 && !headerText.endsWith("\n"))
            return headerText + "\r\n";
         return headerText;
      }

      String type = contentType.length() > 0 ? contentType : "application/octet-stream";
      if (charset.length() > 0)
         type += "; charset=\"" + charset + "\"";

      String disposition = contentDisposition;
      if (disposition.length() == 0 && fileName.length() > 0)
         disposition = "attachment; filename=\"" + fileName + "\"";

      String result = HeaderList.format("Content-Type", type);
      if (encoding == ENCODING_BINARY)
         result += HeaderList.format("Content-Transfer-Encoding", "binary");
      else if (encoding == ENCODING_BASE64)
         result += HeaderList.format("Content-Transfer-Encoding", "base64");
      result += HeaderList.format("Content-Disposition", disposition);
      result += HeaderList.format("Content-ID", contentId);
      return result;
   }

   /**
    * Writes the body in its transfer encoding: the data, else the file, else the stream.
    */
   public void writeBody(OutputStream out) throws AS2Exception
   {
      try
      {
         InputStream in = null;
         if (data == null)
         {
            if (filePath.length() > 0)
               in = new FileInputStream(filePath);
            else
               in = stream;
         }

         if (encoding == ENCODING_BASE64)
         {
            byte[] body = data;
            if (body == null)
            {
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               if (in != null)
                  in.transferTo(buffer);
               body = buffer.toByteArray();
            }
            out.write(StringBytes.encode(body, true));
         }
         else if (data != null)
         {
            out.write(data);
         }
         else if (in != null)
         {
            in.transferTo(out);
         }

         if (in != null && in != stream)
            in.close();
      }
      catch (IOException e)
      {
         throw new AS2Exception(e, 304, "Error writing data (" + AS2Exception.describe(e) + ").");
      }
   }

   /**
    * Closes the stream the body is read from.
    */
   public void release()
   {
      if (stream != null)
      {
         try
         {
            stream.close();
         }
         catch (IOException e)
         {
         }
         stream = null;
      }
   }
}
