package PelvaLix;

import java.util.Vector;

/**
 * A Message Disposition Notification: its headers and body. One received by the sender is parsed:
 * a multipart/signed body holds the multipart/report as its first part, and the report's
 * message/disposition-notification part holds the disposition fields. One built by the receiver
 * is given its disposition fields with it.
 */
public class MdnResponse
{
   private String headers = "";
   private byte[] body = new byte[0];
   private boolean signed = false;
   private String signatureType = "";
   private String report = "";
   private String messageId = "";

   /**
    * A received MDN: its header lines and body.
    */
   public MdnResponse(String headers, byte[] body)
   {
      setMessage(headers, body);

      Vector fields = new Vector();
      HeaderList.parseInto(fields, this.headers);
      String type = HeaderList.valueOf(fields, "Content-Type");
      byte[] content = this.body;

      if (type.toLowerCase().startsWith("multipart/signed"))
      {
         signed = true;
         signatureType = parameter(type, "protocol");

         Vector parts = splitMultipart(content, parameter(type, "boundary"));
         if (parts.size() > 0)
         {
            String part = (String) parts.elementAt(0);
            fields = new Vector();
            HeaderList.parseInto(fields, partHeaders(part));
            type = HeaderList.valueOf(fields, "Content-Type");
            content = StringBytes.getBytes(partBody(part));
         }
      }

      if (type.toLowerCase().startsWith("multipart/report"))
      {
         Vector parts = splitMultipart(content, parameter(type, "boundary"));
         for (int i = 0; i < parts.size(); i++)
         {
            String part = (String) parts.elementAt(i);
            fields = new Vector();
            HeaderList.parseInto(fields, partHeaders(part));
            if (HeaderList.valueOf(fields, "Content-Type").toLowerCase().indexOf("disposition-notification") != -1)
            {
               report = partBody(part);
               break;
            }
         }
      }

      readMessageId();
   }

   /**
    * An MDN built by the receiver: its header lines, its body (signed or not), and the text of
    * its disposition part. The processing text and the MIC are in the body already.
    */
   public MdnResponse(String headers, byte[] body, String mdnText, String processingText, String mic)
   {
      setMessage(headers, body);
      report = mdnText == null ? "" : mdnText;
      readMessageId();
   }

   private void setMessage(String headers, byte[] body)
   {
      this.headers = headers == null ? "" : headers;
      this.body = body == null ? new byte[0] : body;
   }

   private void readMessageId()
   {
      Vector fields = new Vector();
      HeaderList.parseInto(fields, report);
      messageId = HeaderList.valueOf(fields, "Original-Message-ID").trim();

      if (messageId.startsWith("<"))
         messageId = messageId.substring(1);
      if (messageId.endsWith(">"))
         messageId = messageId.substring(0, messageId.length() - 1);
   }

   // The value of a parameter of a header value ("type; name=value; ..."), "" when absent.
   private static String parameter(String headerValue, String name)
   {
      int semicolon = headerValue.indexOf(';');
      if (semicolon == -1)
         return "";
      return HeaderParam.findValue(HeaderParam.parseList(headerValue.substring(semicolon + 1)), name);
   }

   // The parts of a multipart body (each as text: headers, blank line, body), without the
   // delimiter lines and the line break before each delimiter.
   private static Vector splitMultipart(byte[] content, String boundary)
   {
      Vector parts = new Vector();
      if (boundary.length() == 0)
         return parts;

      String text = StringBytes.toText(content);
      String delimiter = "--" + boundary;
      int pos = text.startsWith(delimiter) ? 0 : text.indexOf("\n" + delimiter);
      if (pos > 0)
         pos++;

      while (pos != -1 && !text.startsWith(delimiter + "--", pos))
      {
         int start = text.indexOf('\n', pos);
         if (start == -1)
            break;
         start++;

         int next = text.indexOf("\n" + delimiter, start - 1);
         if (next == -1)
            break;

         int end = next;
         if (end > start && text.charAt(end - 1) == '\r')
            end--;

         parts.addElement(text.substring(start, Math.max(start, end)));
         pos = next + 1;
      }

      return parts;
   }

   private static int bodyStart(String part)
   {
      if (part.startsWith("\r\n"))
         return 2;
      if (part.startsWith("\n"))
         return 1;

      int crlf = part.indexOf("\r\n\r\n");
      int lf = part.indexOf("\n\n");
      if (crlf != -1 && (lf == -1 || crlf < lf))
         return crlf + 4;
      if (lf != -1)
         return lf + 2;
      return part.length();
   }

   private static String partHeaders(String part)
   {
      return part.substring(0, bodyStart(part));
   }

   private static String partBody(String part)
   {
      return part.substring(bodyStart(part));
   }

   public String getHeaders()
   {
      return headers;
   }

   public byte[] getBody()
   {
      return body;
   }

   /**
    * The same as getBody.
    */
   public byte[] getContent()
   {
      return getBody();
   }

   /**
    * The Original-Message-ID of the disposition, without the angle brackets.
    */
   public String getMessageId()
   {
      return messageId;
   }

   /**
    * The text of the message/disposition-notification part; "" when there is none.
    */
   public String getReport()
   {
      return report;
   }

   /**
    * True when the MDN is multipart/signed.
    */
   public boolean isSigned()
   {
      return signed;
   }

   /**
    * The protocol parameter of a signed MDN's Content-Type.
    */
   public String getSignatureType()
   {
      return signatureType;
   }
}
