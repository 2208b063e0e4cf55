package PelvaLix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Reads a small XML settings file (a profile's .cfg, the engine's .info files) and selects an
 * element in it by path, as XmlDocument does. The file's bytes are read one char per byte
 * (StringBytes); characters outside ASCII are written there as character references.
 */
public class XmlConfig
{
   private static final int ERROR_READ = 102;

   private ProfileEvents events;
   private XmlDocument document = new XmlDocument();

   /**
    * @param events receives the errors of loadNotifying; may be null.
    * @param owner the object this reader works for (not used).
    */
   public XmlConfig(ProfileEvents events, Object owner)
   {
      this.events = events;
   }

   /**
    * Forgets the loaded document and the settings.
    */
   public void reset()
   {
      document = new XmlDocument();
   }

   public void setBuildDom(boolean buildDom)
   {
      document.setBuildDom(buildDom);
   }

   /**
    * Loads the file.
    * @throws XmlException when it cannot be read or is not well formed.
    */
   public void load(String path)
   {
      byte[] data;
      try
      {
         data = Files.readAllBytes(Paths.get(path));
      }
      catch (IOException e)
      {
         throw new XmlException(ERROR_READ, "Cannot read " + path + ": " + BerException.describe(e));
      }
      document.load(StringBytes.fromBytes(data));
   }

   /**
    * Same as load; an error is also reported to the events before it is thrown.
    */
   public void loadNotifying(String path)
   {
      try
      {
         load(path);
      }
      catch (XmlException e)
      {
         if (events != null)
            events.onError(e.code, e.getMessage());
         throw e;
      }
   }

   /**
    * Same as load.
    */
   public void setInputFile(String path)
   {
      load(path);
   }

   public void setXPath(String path)
   {
      document.setXPath(path);
   }

   /**
    * The local name of the selected element.
    */
   public String getElementName()
   {
      return document.getName();
   }

   /**
    * The text of the selected element, or null when the path selected nothing.
    */
   public String getText()
   {
      return document.getText();
   }

   /**
    * Same as getText.
    */
   public String getElementText()
   {
      return getText();
   }

   /**
    * The child elements of the selected element, as ConfigEntry (name, text), in document order.
    */
   public Vector getChildren()
   {
      Vector entries = new Vector();
      XmlNode node = document.getCurrentNode();
      if (node == null)
         return entries;
      Vector children = node.getChildren();
      for (int i = 0; i < children.size(); i++)
      {
         XmlNode child = (XmlNode)children.get(i);
         entries.add(new ConfigEntry(XmlDocument.qualifiedName(child), XmlDocument.textOf(child)));
      }
      return entries;
   }
}
