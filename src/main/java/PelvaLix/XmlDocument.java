package PelvaLix;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads an XML document into an XmlNode tree and keeps a cursor on one element of it.
 * setXPath moves the cursor: "/" (or "//") is the root element, "/a/b" the first b under the root
 * a, "/a/b[2]" the second b, "/[1]/[3]" the third child of the root; a trailing "/" is allowed.
 * A path that selects nothing leaves no current element: the getters then give null or 0.
 *
 * The getters read the current element: getName (local name), getQualifiedName, getText
 * (its own character data, entities decoded), getXml (its content as written in the source; kept
 * only with config("CacheContent=true")). getChildCount, getChildQualifiedName(i),
 * getChildPrefix(i) and getChildNamespace(i) read its child elements; getAttributeCount,
 * getAttributeName(i) and getAttributeValue(i) read its attributes.
 */
public class XmlDocument
{
   private static final int ERROR_NOT_WELL_FORMED = 101;

   private boolean buildDom = true;
   private boolean cacheContent = false;
   private String source = null;
   private Vector customBindings = new Vector();
   private XmlNode document = newDocumentNode();
   private XmlNode current = null;

   public XmlDocument()
   {
   }

   /**
    * Whether load keeps the element tree; without it, load only checks the document.
    */
   public void setBuildDom(boolean buildDom)
   {
      this.buildDom = buildDom;
   }

   /**
    * "CacheContent=true|false" keeps the source text for getXml; "CustomNamespace=prefix:uri" binds
    * a prefix that the document uses without declaring it; "HasXPath=path" returns "true" or
    * "false" for whether the path selects an element, without moving the cursor. Other settings
    * return null.
    */
   public String config(String setting)
   {
      int eq = setting.indexOf('=');
      String name = eq < 0 ? setting : setting.substring(0, eq).trim();
      String value = eq < 0 ? "" : setting.substring(eq + 1);

      if (name.equalsIgnoreCase("CacheContent"))
      {
         cacheContent = value.trim().equalsIgnoreCase("true");
         return "";
      }
      if (name.equalsIgnoreCase("CustomNamespace"))
      {
         int colon = value.indexOf(':');
         String prefix = colon < 0 ? "" : value.substring(0, colon);
         for (int i = 0; i < customBindings.size(); i++)
         {
            if (((NamespaceBinding)customBindings.get(i)).getPrefix().equals(prefix))
               customBindings.remove(i--);
         }
         customBindings.add(new NamespaceBinding(prefix, value.substring(colon + 1)));
         return "";
      }
      if (name.equalsIgnoreCase("HasXPath"))
         return select(value) != null ? "true" : "false";
      return null;
   }

   /**
    * Parses the XML text; the cursor goes to the root element.
    * @throws XmlException when the text is not well formed.
    */
   public void load(String xml)
   {
      XmlNode doc = parse(xml);
      document = buildDom ? doc : newDocumentNode();
      source = cacheContent ? xml : null;
      setXPath("/");
   }

   public void setXPath(String path)
   {
      current = select(path);
   }

   public String getName()
   {
      return current == null ? null : current.getName();
   }

   public String getQualifiedName()
   {
      return current == null ? null : qualifiedName(current);
   }

   public String getText()
   {
      return current == null ? null : textOf(current);
   }

   public String getXml()
   {
      if (current == null || source == null)
         return null;
      return source.substring(current.startIndex, current.endIndex);
   }

   public int getChildCount()
   {
      return current == null ? 0 : current.getChildren().size();
   }

   public String getChildQualifiedName(int index)
   {
      return qualifiedName(child(index));
   }

   public String getChildPrefix(int index)
   {
      return child(index).getPrefix();
   }

   /**
    * The namespace URI of a child element; for a prefix the document never declared, the URI bound
    * with config("CustomNamespace=...") ("" when none).
    */
   public String getChildNamespace(int index)
   {
      XmlNode node = child(index);
      if (node.getNamespaceUri().length() == 0 && node.getPrefix().length() > 0)
         return node.resolveBinding(node.getPrefix());
      return node.getNamespaceUri();
   }

   /**
    * The number of attributes of the current element.
    */
   public int getAttributeCount()
   {
      return current == null ? 0 : current.attributes.size();
   }

   /**
    * The (qualified) name of the attribute at index.
    */
   public String getAttributeName(int index)
   {
      XmlAttribute attr = (XmlAttribute)current.attributes.get(index);
      return attr.getPrefix().length() > 0 ? attr.getPrefix() + ":" + attr.getName() : attr.getName();
   }

   /**
    * The value of the attribute at index.
    */
   public String getAttributeValue(int index)
   {
      return ((XmlAttribute)current.attributes.get(index)).getValue();
   }

   XmlNode getCurrentNode()
   {
      return current;
   }

   static String qualifiedName(XmlNode node)
   {
      return node.getPrefix().length() > 0 ? node.getPrefix() + ":" + node.getName() : node.getName();
   }

   static String textOf(XmlNode node)
   {
      return node.buffer.toString();
   }

   private XmlNode child(int index)
   {
      return (XmlNode)current.getChildren().get(index);
   }

   private XmlNode newDocumentNode()
   {
      XmlNode doc = new XmlNode();
      doc.bindings = customBindings;
      return doc;
   }

   private XmlNode select(String path)
   {
      StringTokenizer steps = new StringTokenizer(path == null ? "" : path, "/");
      if (!steps.hasMoreTokens())
      {
         Vector roots = document.getChildren();
         return roots.isEmpty() ? null : (XmlNode)roots.get(0);
      }
      XmlNode found = document.select(steps, false);
      return found == document ? null : found;
   }

   private static XmlException notWellFormed(String what, int pos)
   {
      return new XmlException(ERROR_NOT_WELL_FORMED, "The document is not well formed: " + what + " at offset " + pos + ".");
   }

   private static boolean isSpace(char c)
   {
      return c == ' ' || c == '\t' || c == '\r' || c == '\n';
   }

   private static int find(String xml, String what, int from, int tagStart)
   {
      int end = xml.indexOf(what, from);
      if (end < 0)
         throw notWellFormed("unterminated markup", tagStart);
      return end;
   }

   /**
    * Builds the tree: a document node whose one child is the root element. Each element's
    * startIndex/endIndex mark its content in the source.
    */
   private XmlNode parse(String xml)
   {
      XmlNode doc = newDocumentNode();
      XmlNode parent = doc;
      int n = xml.length();
      int pos = 0;

      while (pos < n)
      {
         int lt = xml.indexOf('<', pos);
         if (lt < 0)
            lt = n;
         if (lt > pos)
         {
            String text = xml.substring(pos, lt);
            if (parent == doc)
            {
               if (text.trim().length() > 0)
                  throw notWellFormed("text outside the root element", pos);
            }
            else
               parent.buffer.append(decode(text));
            pos = lt;
            if (pos >= n)
               break;
         }

         if (xml.startsWith("<!--", pos))
            pos = find(xml, "-->", pos + 4, pos) + 3;
         else if (xml.startsWith("<![CDATA[", pos))
         {
            int end = find(xml, "]]>", pos + 9, pos);
            if (parent == doc)
               throw notWellFormed("CDATA outside the root element", pos);
            parent.buffer.append(xml, pos + 9, end);
            pos = end + 3;
         }
         else if (xml.startsWith("<?", pos))
            pos = find(xml, "?>", pos + 2, pos) + 2;
         else if (xml.startsWith("<!", pos))
         {
            int end = find(xml, ">", pos, pos);
            int subset = xml.indexOf('[', pos);
            if (subset >= 0 && subset < end)
               end = find(xml, ">", find(xml, "]", subset, pos), pos);
            pos = end + 1;
         }
         else if (xml.startsWith("</", pos))
         {
            int end = find(xml, ">", pos, pos);
            String name = xml.substring(pos + 2, end).trim();
            if (parent == doc || !name.equals(qualifiedName(parent)))
               throw notWellFormed("unexpected end tag </" + name + ">", pos);
            parent.endIndex = pos;
            parent = parent.getParent();
            pos = end + 1;
         }
         else
         {
            int tagStart = pos;
            int p = pos + 1;
            while (p < n && !isSpace(xml.charAt(p)) && xml.charAt(p) != '/' && xml.charAt(p) != '>')
               p++;
            String qname = xml.substring(pos + 1, p);
            if (qname.length() == 0)
               throw notWellFormed("missing element name", tagStart);

            Vector rawAttrs = new Vector();
            Vector bindings = new Vector();
            boolean empty;
            while (true)
            {
               while (p < n && isSpace(xml.charAt(p)))
                  p++;
               if (p >= n)
                  throw notWellFormed("unterminated start tag", tagStart);
               if (xml.charAt(p) == '>')
               {
                  p++;
                  empty = false;
                  break;
               }
               if (xml.startsWith("/>", p))
               {
                  p += 2;
                  empty = true;
                  break;
               }
               int nameStart = p;
               while (p < n && !isSpace(xml.charAt(p)) && "=/>".indexOf(xml.charAt(p)) < 0)
                  p++;
               String attrName = xml.substring(nameStart, p);
               while (p < n && isSpace(xml.charAt(p)))
                  p++;
               if (attrName.length() == 0 || p >= n || xml.charAt(p) != '=')
                  throw notWellFormed("attribute without a value", nameStart);
               p++;
               while (p < n && isSpace(xml.charAt(p)))
                  p++;
               char quote = p < n ? xml.charAt(p) : ' ';
               if (quote != '"' && quote != '\'')
                  throw notWellFormed("attribute value not quoted", p);
               int valueEnd = find(xml, String.valueOf(quote), p + 1, tagStart);
               String value = decode(xml.substring(p + 1, valueEnd));
               p = valueEnd + 1;

               if (attrName.equals("xmlns"))
                  bindings.add(new NamespaceBinding("", value));
               else if (attrName.startsWith("xmlns:"))
                  bindings.add(new NamespaceBinding(attrName.substring(6), value));
               else
                  rawAttrs.add(new String[] { attrName, value });
            }

            if (parent == doc && !doc.getChildren().isEmpty())
               throw notWellFormed("a second root element", tagStart);

            int colon = qname.indexOf(':');
            QualifiedName info = new QualifiedName(qname.substring(colon + 1), colon < 0 ? "" : qname.substring(0, colon), "");
            XmlNode node = new XmlNode(parent, info, new Vector(), bindings, p, p);
            info.namespaceUri = node.resolveBinding(info.prefix);
            for (int i = 0; i < rawAttrs.size(); i++)
            {
               String[] attr = (String[])rawAttrs.get(i);
               int ac = attr[0].indexOf(':');
               String prefix = ac < 0 ? "" : attr[0].substring(0, ac);
               String ns = prefix.length() == 0 ? "" : node.resolveBinding(prefix);
               node.attributes.add(new XmlAttribute(attr[0].substring(ac + 1), ns, prefix, attr[1]));
            }
            parent.appendChild(node);
            if (!empty)
               parent = node;
            pos = p;
         }
      }

      if (parent != doc)
         throw notWellFormed("element <" + qualifiedName(parent) + "> not closed", n);
      if (doc.getChildren().isEmpty())
         throw notWellFormed("no root element", 0);
      return doc;
   }

   /**
    * Replaces the predefined entities and character references; any other "&...;" stays as is.
    */
   private static String decode(String text)
   {
      int amp = text.indexOf('&');
      if (amp < 0)
         return text;
      StringBuilder out = new StringBuilder(text.length());
      int pos = 0;
      while (amp >= 0)
      {
         int semi = text.indexOf(';', amp);
         if (semi < 0)
            break;
         out.append(text, pos, amp);
         String entity = text.substring(amp + 1, semi);
         String value = null;
         if (entity.equals("lt")) value = "<";
         else if (entity.equals("gt")) value = ">";
         else if (entity.equals("amp")) value = "&";
         else if (entity.equals("quot")) value = "\"";
         else if (entity.equals("apos")) value = "'";
         else if (entity.startsWith("#"))
         {
            try
            {
               int cp = entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
               value = new String(Character.toChars(cp));
            }
            catch (IllegalArgumentException e)
            {
            }
         }
         out.append(value != null ? value : "&" + entity + ";");
         pos = semi + 1;
         amp = text.indexOf('&', pos);
      }
      out.append(text, pos, text.length());
      return out.toString();
   }
}
