package PelvaLix;

/**
 * One property request made through config(): "Name=Value" sets the property, "Name" alone reads
 * it. Names are compared ignoring case, and numbers may be written in hex ("0x10000").
 */
public class PropertyAccess
{
   private String name = "";
   private String value = "";
   private boolean get = true;

   public PropertyAccess(String setting)
   {
      if (setting == null)
         setting = "";

      int eq = setting.indexOf('=');

      if (eq == -1)
      {
         name = setting.trim();
      }
      else
      {
         name = setting.substring(0, eq).trim();
         value = setting.substring(eq + 1);
         get = false;
      }
   }

   /**
    * True when the property's name is the given one, ignoring case.
    */
   public boolean isNamed(String propertyName)
   {
      return name.equalsIgnoreCase(propertyName);
   }

   /**
    * The same as isNamed.
    */
   public boolean is(String propertyName)
   {
      return isNamed(propertyName);
   }

   /**
    * True when the request reads the property (no '=' was given).
    */
   public boolean isGet()
   {
      return get;
   }

   /**
    * The value with surrounding whitespace removed.
    */
   public String getString()
   {
      return value.trim();
   }

   /**
    * The value exactly as given.
    */
   public String getRawString()
   {
      return value;
   }

   /**
    * The same as getRawString.
    */
   public String getValue()
   {
      return getRawString();
   }

   /**
    * The value as a number, decimal or hex with a "0x" prefix.
    */
   public int getInt() throws AS2Exception
   {
      String text = getString();

      try
      {
         if (text.startsWith("0x") || text.startsWith("0X"))
            return (int) Long.parseLong(text.substring(2), 16);

         return Integer.parseInt(text);
      }
      catch (NumberFormatException e)
      {
         throw new AS2Exception(702, "Invalid value for " + name + ": " + text);
      }
   }

   /**
    * The value as a flag: "true" (any case) or a number other than 0 is true.
    */
   public boolean getBoolean()
   {
      String text = getString();

      if (text.equalsIgnoreCase("true"))
         return true;

      try
      {
         return Integer.parseInt(text) != 0;
      }
      catch (NumberFormatException e)
      {
         return false;
      }
   }
}
