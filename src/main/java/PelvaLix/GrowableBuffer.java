package PelvaLix;

/**
 * A byte list with text operations. Text goes in and out one char per byte (ISO-8859-1), except
 * getText, which decodes the bytes in the charset set by setCharset (ISO-8859-1 when none).
 */
public class GrowableBuffer extends ByteList
{
   private String charset = "";

   public GrowableBuffer()
   {
   }

   public void setCharset(String charset)
   {
      this.charset = charset == null ? "" : charset;
   }

   /** Same as add. */
   public void append(int b)
   {
      add(b);
   }

   /** Same as appendRange. */
   public void append(byte[] data, int offset, int length)
   {
      appendRange(data, offset, length);
   }

   /**
    * Appends the bytes of text, one byte per char.
    */
   public void appendString(String text)
   {
      append(StringBytes.toBytes(text));
   }

   /**
    * The position of the first occurrence of text's bytes, or -1.
    */
   public int indexOf(String text)
   {
      byte[] find = StringBytes.toBytes(text);
      for (int i = 0; i + find.length <= count; i++)
      {
         int j = 0;
         while (j < find.length && buf[i + j] == find[j])
            j++;
         if (j == find.length)
            return i;
      }
      return -1;
   }

   /**
    * The text of the bytes from start up to (not including) end, one char per byte.
    */
   public String substring(int start, int end)
   {
      return StringBytes.toText(StringBytes.copyRange(buf, start, end - start));
   }

   /**
    * A copy of the bytes from start to the end.
    */
   public byte[] bytesFrom(int start)
   {
      return StringBytes.copyRange(buf, start, count - start);
   }

   /**
    * The bytes decoded in the charset that was set.
    */
   public String getText()
   {
      return charset.length() == 0 ? toText() : StringBytes.toText(toByteArray(), charset);
   }

   /** Same as getText. */
   public String asString()
   {
      return getText();
   }
}
