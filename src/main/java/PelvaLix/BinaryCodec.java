package PelvaLix;

import java.io.ByteArrayOutputStream;

/**
 * Encodes and decodes bytes. Set the data, the format and then the action, which does the work:
 * action 2 encodes the decoded data into the encoded data, action 1 the other way round. The one
 * format is 3, percent encoding: letters, digits and . - _ * stay as they are, every other byte
 * (space too) becomes %XX.
 */
public class BinaryCodec
{
   public static final int FORMAT_PERCENT = 3;
   public static final int ACTION_DECODE = 1;
   public static final int ACTION_ENCODE = 2;

   private static final char[] HEX = "0123456789ABCDEF".toCharArray();

   private byte[] decodedData = new byte[0];
   private byte[] encodedData = new byte[0];
   private int format = FORMAT_PERCENT;

   /**
    * The listener and configuration key of the component pattern; the codec uses neither.
    */
   public BinaryCodec(Object listener, Object key)
   {
   }

   public void setDecodedData(byte[] data)
   {
      decodedData = data;
   }

   public byte[] getDecodedData()
   {
      return decodedData;
   }

   public void setEncodedData(byte[] data)
   {
      encodedData = data;
   }

   public byte[] getEncodedData()
   {
      return encodedData;
   }

   public void setFormat(int format)
   {
      this.format = format;
   }

   /**
    * Runs the action (ACTION_ENCODE or ACTION_DECODE) in the format that was set.
    */
   public void setAction(int action) throws BerException
   {
      if (format != FORMAT_PERCENT)
         throw new BerException(0, "Unsupported codec format: " + format);
      if (action == ACTION_ENCODE)
         encodedData = percentEncode(decodedData);
      else if (action == ACTION_DECODE)
         decodedData = percentDecode(encodedData);
      else
         throw new BerException(0, "Unsupported codec action: " + action);
   }

   private static byte[] percentEncode(byte[] data)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < data.length; i++)
      {
         int c = data[i] & 0xff;
         if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
               || c == '.' || c == '-' || c == '_' || c == '*')
         {
            out.write(c);
         }
         else
         {
            out.write('%');
            out.write(HEX[c >> 4]);
            out.write(HEX[c & 0x0f]);
         }
      }
      return out.toByteArray();
   }

   private static byte[] percentDecode(byte[] data)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < data.length; i++)
      {
         if (data[i] == '%')
         {
            out.write(parseHexByte(data, i + 1));
            i += 2;
         }
         else
         {
            out.write(data[i]);
         }
      }
      return out.toByteArray();
   }

   /**
    * The byte written as two hex digits (either case) at data[pos] and data[pos+1].
    */
   public static byte parseHexByte(byte[] data, int pos)
   {
      int high = Character.digit((char)(data[pos] & 0xff), 16);
      int low = Character.digit((char)(data[pos + 1] & 0xff), 16);
      if (high < 0 || low < 0)
         throw new BerException(0, "Invalid hex digits at position " + pos + ".");
      return (byte)((high << 4) | low);
   }
}
