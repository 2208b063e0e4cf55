package PelvaLix;

import java.util.Vector;

/**
 * Header parsing under the name the sender uses; the work is HeaderList's.
 */
class HeaderParser extends HeaderList
{
   public static void parse(Vector headers, String headerText)
   {
      parseInto(headers, headerText);
   }
}
