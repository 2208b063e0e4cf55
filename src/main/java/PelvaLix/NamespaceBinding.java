package PelvaLix;

/**
 * A namespace prefix bound to its URI (an xmlns declaration). The default namespace has prefix "".
 */
public class NamespaceBinding
{
   private final String prefix;
   private final String namespaceUri;

   public NamespaceBinding(String prefix, String namespaceUri)
   {
      this.prefix = prefix;
      this.namespaceUri = namespaceUri;
   }

   public String getPrefix()
   {
      return prefix;
   }

   public String getNamespaceUri()
   {
      return namespaceUri;
   }
}
