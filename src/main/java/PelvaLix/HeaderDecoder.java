package PelvaLix;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the encoded words of a header value (RFC 2047: =?charset?B?base64?= and
 * =?charset?Q?quoted?=). Space between two encoded words is dropped; a value without encoded
 * words, or a word in an unknown charset, stays as it is.
 */
class HeaderDecoder
{
   private static final Pattern encodedWord = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

   public HeaderDecoder()
   {
   }

   public String decode(String value)
   {
      if (value == null || value.indexOf("=?") == -1)
         return value;

      StringBuffer result = new StringBuffer();
      Matcher word = encodedWord.matcher(value);
      int last = 0;

      while (word.find())
      {
         String between = value.substring(last, word.start());
         if (last == 0 || between.trim().length() > 0)
            result.append(between);

         result.append(decodeWord(word.group(0), word.group(1), word.group(2), word.group(3)));
         last = word.end();
      }

      result.append(value.substring(last));
      return result.toString();
   }

   private static String decodeWord(String word, String charset, String encoding, String text)
   {
      byte[] data;

      if (encoding.equalsIgnoreCase("B"))
      {
         data = Base64.getMimeDecoder().decode(text);
      }
      else
      {
         byte[] quoted = StringBytes.getBytes(text.replace('_', ' '));
         GrowableBuffer decoded = new GrowableBuffer();
         for (int i = 0; i < quoted.length; i++)
         {
            if (quoted[i] == '=' && i + 2 < quoted.length)
            {
               decoded.append(BinaryCodec.parseHexByte(quoted, i + 1));
               i += 2;
            }
            else
            {
               decoded.append(quoted[i]);
            }
         }
         data = decoded.toByteArray();
      }

      // RFC 2231 allows a language after the charset: "utf-8*en".
      int star = charset.indexOf('*');
      if (star != -1)
         charset = charset.substring(0, star);

      try
      {
         return new String(data, charset);
      }
      catch (UnsupportedEncodingException e)
      {
         return word;
      }
   }
}
