package PelvaLix;

/**
 * The name of an element: local name, prefix ("" for none) and namespace URI ("" for none).
 */
public class QualifiedName
{
   String name = "";
   String prefix = "";
   String namespaceUri = "";

   public QualifiedName()
   {
   }

   public QualifiedName(String name, String prefix, String namespaceUri)
   {
      this.name = name;
      this.prefix = prefix;
      this.namespaceUri = namespaceUri;
   }

   /**
    * True when path names this element: its local name, "prefix:name", or "uri/name" (the form
    * XmlNode.select makes of a prefixed path step once the prefix is bound).
    */
   public boolean matches(String path)
   {
      if (path.indexOf('/') >= 0)
      {
         String uri = namespaceUri.endsWith("/") ? namespaceUri : namespaceUri + "/";
         return path.equals(uri + name);
      }
      if (path.indexOf(':') >= 0)
         return path.equals(prefix + ":" + name);
      return path.equals(name);
   }
}
