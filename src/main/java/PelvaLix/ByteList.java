package PelvaLix;

import java.io.ByteArrayOutputStream;

/**
 * A growable list of bytes. Its text maps one byte to one char (ISO-8859-1).
 */
public class ByteList extends ByteArrayOutputStream
{
   public ByteList()
   {
   }

   /**
    * Appends the low byte of b.
    */
   public void add(int b)
   {
      write(b);
   }

   public void append(byte[] data)
   {
      write(data, 0, data.length);
   }

   public void appendRange(byte[] data, int offset, int length)
   {
      write(data, offset, length);
   }

   public void clear()
   {
      reset();
   }

   /** Same as toByteArray. */
   public byte[] toArray()
   {
      return toByteArray();
   }

   /**
    * The bytes as text, one char per byte.
    */
   public String toText()
   {
      return StringBytes.toText(toByteArray());
   }

   /** Same as toText. */
   @Override
   public String toString()
   {
      return toText();
   }
}
