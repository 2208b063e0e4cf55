package PelvaLix;

import java.util.Vector;

/**
 * A block of header lines ("Name: value" separated by CRLF). The static methods work on a Vector
 * of HeaderField; an instance parses one block of text and gives its fields by index.
 * HeaderParser and HeaderUtil are other names for these methods.
 */
public class HeaderList
{
   private String text = "";
   private Vector fields = new Vector();

   public HeaderList()
   {
   }

   public void setText(String headerText)
   {
      text = headerText == null ? "" : headerText;
   }

   /**
    * Parses the text given to setText, replacing the fields parsed before.
    */
   public void parse()
   {
      fields = new Vector();
      parseInto(fields, text);
   }

   public int size()
   {
      return fields.size();
   }

   public String getName(int index)
   {
      return ((HeaderParam) fields.elementAt(index)).getName();
   }

   public String getValue(int index)
   {
      return ((HeaderParam) fields.elementAt(index)).getValue();
   }

   /**
    * One header line, "Name: value" and CRLF; an empty or null value gives "".
    */
   public static String format(String name, String value)
   {
      if (value == null || value.length() == 0)
         return "";

      return name + ": " + value + "\r\n";
   }

   /**
    * The header lines of all fields.
    */
   public static String format(Vector headers)
   {
      StringBuffer result = new StringBuffer();

      for (int i = 0; i < headers.size(); i++)
      {
         HeaderParam field = (HeaderParam) headers.elementAt(i);
         result.append(field.getName()).append(": ").append(field.getValue()).append("\r\n");
      }

      return result.toString();
   }

   /**
    * Adds the fields of a header block to the vector. Lines end in CRLF or LF; a line that starts
    * with a space or tab continues the one before; the block ends at the first empty line.
    */
   public static void parseInto(Vector headers, String headerText)
   {
      if (headerText == null)
         return;

      String[] lines = headerText.split("\r?\n", -1);
      String name = null;
      StringBuffer value = new StringBuffer();

      for (int i = 0; i < lines.length; i++)
      {
         String line = lines[i];

         if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t'))
         {
            if (name != null)
               value.append(' ').append(line.trim());
            continue;
         }

         if (name != null)
            headers.addElement(new HeaderField(name, value.toString().trim()));
         name = null;

         if (line.length() == 0)
            break;

         int colon = line.indexOf(':');

         if (colon > 0)
         {
            name = line.substring(0, colon).trim();
            value = new StringBuffer(line.substring(colon + 1));
         }
      }

      if (name != null)
         headers.addElement(new HeaderField(name, value.toString().trim()));
   }

   /**
    * The value of the first field with the name, ignoring case; "" when there is none.
    */
   public static String valueOf(Vector headers, String name)
   {
      return HeaderParam.findValue(headers, name);
   }
}
