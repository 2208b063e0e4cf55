package PelvaLix;

/**
 * One child element of the node an XmlConfig has selected: its name and its text.
 */
public class ConfigEntry
{
   private final String name;
   private final String text;

   public ConfigEntry(String name, String text)
   {
      this.name = name;
      this.text = text;
   }

   public String getName()
   {
      return name;
   }

   public String getText()
   {
      return text;
   }
}
