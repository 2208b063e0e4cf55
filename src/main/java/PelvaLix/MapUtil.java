package PelvaLix;

import java.util.Hashtable;

/**
 * Hashtable helpers that take null values.
 */
public class MapUtil
{
   /**
    * The value of key, or null.
    */
   public static Object get(Hashtable map, String key)
   {
      return map.get(key);
   }

   /**
    * Sets key to value; a null value removes the key.
    */
   public static void put(Hashtable map, String key, String value)
   {
      if (value == null)
         map.remove(key);
      else
         map.put(key, value);
   }

   /**
    * The keys of the map, in its own order.
    */
   public static MapIterator keys(Hashtable map)
   {
      return new MapIterator(map.keySet().iterator());
   }
}
