package PelvaLix;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Byte and string helpers. Text that stands for bytes (headers, MIME data, names) maps one char to
 * one byte (ISO-8859-1).
 */
public class StringBytes
{
   private static final char[] HEX = "0123456789abcdef".toCharArray();

   /**
    * The bytes of text, one byte per char.
    */
   public static byte[] toBytes(String text)
   {
      return text.getBytes(StandardCharsets.ISO_8859_1);
   }

   /**
    * Same as toBytes.
    */
   public static byte[] getBytes(String text)
   {
      return toBytes(text);
   }

   /**
    * The UTF-8 bytes of text.
    */
   public static byte[] getUtf8Bytes(String text)
   {
      return text.getBytes(StandardCharsets.UTF_8);
   }

   /**
    * The text of data, one char per byte.
    */
   public static String toText(byte[] data)
   {
      return new String(data, StandardCharsets.ISO_8859_1);
   }

   /**
    * The text of data in the named charset.
    */
   public static String toText(byte[] data, String charset)
   {
      try
      {
         return new String(data, charset);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new AS2Exception(e, 0, "Unsupported charset: " + charset);
      }
   }

   /**
    * Same as toText(byte[]).
    */
   public static String fromBytes(byte[] data)
   {
      return toText(data);
   }

   /**
    * Base64 of data; with lineBreaks the lines are cut at 76 chars by CRLF, otherwise it is one
    * line.
    */
   public static byte[] encode(byte[] data, boolean lineBreaks)
   {
      return lineBreaks ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
   }

   /**
    * A copy of length bytes of data from offset.
    */
   public static byte[] copyRange(byte[] data, int offset, int length)
   {
      byte[] copy = new byte[length];
      System.arraycopy(data, offset, copy, 0, length);
      return copy;
   }

   /**
    * The bytes of a chunk as they are hashed and written out: an unchanged copy of the range.
    */
   public static byte[] convert(byte[] data, int offset, int length)
   {
      return copyRange(data, offset, length);
   }

   /**
    * The first count bytes of data (all of it when it is shorter).
    */
   public static byte[] shorten(int count, byte[] data)
   {
      return copyRange(data, 0, Math.min(count, data.length));
   }

   /**
    * Lower-case hex of data, usable in file names.
    */
   public static String encodeForName(byte[] data)
   {
      char[] text = new char[data.length * 2];
      for (int i = 0; i < data.length; i++)
      {
         text[2 * i] = HEX[(data[i] >> 4) & 0x0f];
         text[2 * i + 1] = HEX[data[i] & 0x0f];
      }
      return new String(text);
   }

   /**
    * An identifier made of data, usable in file names and headers (same as encodeForName).
    */
   public static String toIdentifier(byte[] data)
   {
      return encodeForName(data);
   }

   /**
    * Stores value in data[offset .. offset+size), most significant byte first.
    */
   public static void putBits(long value, byte[] data, int offset, int size)
   {
      for (int i = size - 1; i >= 0; i--)
      {
         data[offset + i] = (byte)value;
         value >>>= 8;
      }
   }

   /**
    * Reads back what putBits stored.
    */
   public static long getBits(byte[] data, int offset, int size)
   {
      long value = 0;
      for (int i = 0; i < size; i++)
      {
         value = (value << 8) | (data[offset + i] & 0xff);
      }
      return value;
   }
}
