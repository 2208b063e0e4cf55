package PelvaLix;

import java.util.Iterator;

/**
 * Walks the keys of a map (MapUtil.keys).
 */
public class MapIterator
{
   private final Iterator keys;

   public MapIterator(Iterator keys)
   {
      this.keys = keys;
   }

   public boolean hasNext()
   {
      return keys.hasNext();
   }

   public Object next()
   {
      return keys.next();
   }
}
