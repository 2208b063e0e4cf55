package PelvaLix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Builds a MIME message from its parts (MimePart). With more than one part, or after
 * setMultipart(true), it is a multipart body: each part follows a CRLF and a "--boundary" line, and
 * a closing "--boundary--" line ends it; the caller writes the multipart Content-Type itself. A
 * single part is its body alone, and getHeaderText gives that part's headers.
 */
public class MimeMessage
{
   private static final SecureRandom random = new SecureRandom();

   private Vector parts = new Vector();
   private boolean multipart = false;
   private String boundaryPrefix = "Part";
   private String boundary = "";
   private byte[] bytes = null;

   public MimeMessage(Object owner, Object key)
   {
   }

   /**
    * The parts, as MimePart objects.
    */
   public Vector getParts()
   {
      return parts;
   }

   public void setMultipart(boolean multipart)
   {
      this.multipart = multipart;
   }

   public void setBoundaryPrefix(String prefix)
   {
      boundaryPrefix = prefix == null ? "" : prefix;
   }

   /**
    * Fixes the boundary: the prefix and a random part.
    */
   public void prepare()
   {
      if (boundary.length() == 0)
      {
         byte[] unique = new byte[12];
         random.nextBytes(unique);
         boundary = boundaryPrefix + "_" + StringBytes.encodeForName(unique);
      }
   }

   public String getBoundary()
   {
      prepare();
      return boundary;
   }

   private boolean isMultipart()
   {
      return multipart || parts.size() > 1;
   }

   /**
    * Renders the message body; getBytes returns it.
    */
   public void build() throws AS2Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeTo(out);
      bytes = out.toByteArray();
   }

   /**
    * The body built by build (built now if it was not).
    */
   public byte[] getBytes() throws AS2Exception
   {
      if (bytes == null)
         build();
      return bytes;
   }

   /**
    * Builds the body and returns it.
    */
   public byte[] toByteArray() throws AS2Exception
   {
      build();
      return bytes;
   }

   /**
    * Writes the body: the parts between boundaries, or the single part's body.
    */
   public void writeTo(OutputStream out) throws AS2Exception
   {
      try
      {
         if (!isMultipart())
         {
            if (parts.size() > 0)
               ((MimePart) parts.elementAt(0)).writeBody(out);
            return;
         }

         prepare();
         for (int i = 0; i < parts.size(); i++)
         {
            MimePart part = (MimePart) parts.elementAt(i);
            out.write(StringBytes.getBytes("\r\n--" + boundary + "\r\n" + part.getHeaderText() + "\r\n"));
            part.writeBody(out);
         }
         out.write(StringBytes.getBytes("\r\n--" + boundary + "--\r\n"));
      }
      catch (IOException e)
      {
         throw new AS2Exception(e, 304, "Error writing data (" + AS2Exception.describe(e) + ").");
      }
   }

   /**
    * The top-level headers: those of the single part, or the multipart Content-Type.
    */
   public String getHeaderText()
   {
      if (!isMultipart())
         return parts.size() > 0 ? ((MimePart) parts.elementAt(0)).getHeaderText() : "";

      return HeaderList.format("Content-Type", "multipart/mixed; boundary=\"" + getBoundary() + "\"");
   }

   /**
    * Closes the streams of the parts.
    */
   public void release()
   {
      for (int i = 0; i < parts.size(); i++)
         ((MimePart) parts.elementAt(i)).release();
   }

   /**
    * Drops the parts, the boundary and the built body.
    */
   public void reset()
   {
      release();
      parts.clear();
      multipart = false;
      boundary = "";
      bytes = null;
   }
}
