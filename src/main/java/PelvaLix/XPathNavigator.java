/*
 * Navigates an XML document with a movable cursor. moveTo sets the document's current path, and
 * the count, name, text and XML accessors read relative to it. resolvePath splits an expression on
 * "/" and expandSegment turns each segment into concrete indexed paths such as "/Tasks/Task[2]",
 * which selectNodes then lists. Most queries move the shared cursor as a side effect, so callers
 * must call moveTo again before reading. Child prefixes with no declared namespace are given a
 * placeholder namespace through the CustomNamespace setting.
 */
package PelvaLix;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBUtils;

/**
 * A helper class to navigate an XML document in a way that mimics XPath.
 */
public class XPathNavigator  
{
    public static String separator = "/";
    
    protected RSBContext context = null;
    protected XmlDocument document = null;
    private String[] attrNames = null;
    /**
     * Changed only through the DefaultOutputAll setting in setConfig.
     */
    private boolean outputAll = false;
    /**
     * An undeclared prefix gets this value with the prefix appended as its namespace; for prefix
     * "x" that is this value plus "x".
     */
    private String namespace = "http://www.w3.org/XML/belvomex/namespace/";
    
    /**
     * new String(byte[]) decodes with the platform default charset. The returned navigator also
     * has DefaultOutputAll turned on.
     */
    public static XPathNavigator open(RSBContext ctx, String fileName) throws RSBException{
      XPathNavigator xdoc = null;
      
      byte[] fbuffer = AppUtils.readFile(ctx, fileName);
      
      String content = new String( fbuffer );
      xdoc = new XPathNavigator(ctx, content);
      
      xdoc.setConfig("DefaultOutputAll=true");
      return xdoc;
    }

    protected XPathNavigator()
    {
    }
    
    /**
     * Open the document from the specified string buffer.
     * 
     * @param  application  the application context for this navigator
     * @param  buffer       the buffer containing the XML document
     */
    public XPathNavigator(RSBContext application, String buffer) throws RSBException
    {
        context = application;
        document = new XmlDocument();
        document.setBuildDom(true);
        document.config("CacheContent=true");
        document.load(buffer);
        // Puts the cursor at the document root before any other call.
        moveTo("//");
        // The context may be null; attrNames is then left null.
        if (context != null) attrNames = context.getInputItem().listAttrs("attr#");
    }

    private Vector expandSegment(Vector paths, String segment)
    {
        // Leading or doubled slashes produce empty segments, which are skipped here. For example,
        // "/Tasks/Task" splits into "", "Tasks" and "Task".
        if (segment.equals("")) return paths;
        boolean useNamespace = false;
        
        // First pass: registers placeholder namespaces for undeclared child prefixes, and sets
        // useNamespace when some child's qualified name equals the segment exactly, that is, when
        // the segment carries its prefix.
        for (int i=0; i < paths.size(); i++){
          moveTo( (String)paths.elementAt(i) );
          int tot = total();
          for (int k=0; k < tot; k++){
            String px = prefixAt(k);
            String ns = namespaceAt(k);
            String val = qualifiedNameAt(k);
            
            if (!AppUtils.isEmpty(px) && AppUtils.isEmpty(ns)){
              setConfig("CustomNamespace=" + px + ":" + namespace + px);
            }
            
            if ( val.equals(segment) ) useNamespace = true;
          }
        }
        
        Vector result = new Vector();
        // A segment such as "b[2]" already names one node, so it is appended as given.
        if (isIndexedSegment(segment))
        {
            for (int m=0; m<paths.size(); m++)
            {
                String parent = (String)paths.elementAt(m);
                String newpath = parent + (parent.endsWith("/") ? "" : "/") + segment;
                result.add(newpath);
            }
        }
        else
        {
            for (int k=0; k<paths.size(); k++)
            {
                // Get total number of elements that match the given name
                String parent = (String)paths.elementAt(k);
                // At document level the segment is taken as the root element's name without
                // checking children, giving for example "/Tasks/". "/" is only ever the single
                // starting path, so returning at once drops nothing.
                if (parent.equals("/")) {
                  result.add(parent + segment + "/");
                  return result;
                }
                moveTo(parent);
                
                int count = total();
                {
                    int max = 0;
                    for (int i=0; i<count; i++)
                    {
                        String value = qualifiedNameAt(i);
                        String pref = prefixAt(i);
                        String ns = namespaceAt(i);
                        // When the segment has no prefix, children in a placeholder namespace
                        // match by local name, so "x:Task" matches "Task".
                        if (useNamespace == false && !AppUtils.isEmpty(pref) && ns.equals(namespace + pref)){
                          value = value.substring(value.indexOf(":") + 1);
                        }
                        if (value.equals(segment))
                        {
                            // Indexes count from 1 per parent among matching siblings; for
                            // children a, b, a the paths are a[1] and a[2].
                            max++;
                            String newpath = parent + (parent.endsWith("/") ? "" : "/") + segment + "[" + max + "]";
                            result.add(newpath);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * "/Tasks/Task" expands to "/", then "/Tasks/", then "/Tasks/Task[1]", "/Tasks/Task[2]" and so
     * on.
     */
    private Vector resolvePath(String xpath)
    {
        String[] segments = xpath.split("/");
        Vector paths = new Vector();
        paths.add("/");
        for (int i=0; i<segments.length; i++)
        {
            paths = expandSegment(paths, segments[i]);
        }
        return paths;
    }
    
    /**
     * For each resolved path, lists the children whose qualified name equals nodeName ignoring
     * case, or every child when nodeName is empty. Each new path uses the child's actual name,
     * with an index per parent and per name. For "/" the root's qualified name is returned instead
     * of a path.
     */
    public Vector selectNodes(String xpath, String nodeName)
    {
        
        Hashtable found = new Hashtable();
        Vector result = new Vector();
        String path = xpath;
        
        if ("/".equals(xpath)) {
          moveTo(xpath);
          result.add(currentQualifiedName());
          return result;
        }
        if (path == null) path = "";
        
        Vector fullpath = resolvePath(path);   
        for (int k=0; k < fullpath.size(); k++)
        {
            found.clear();
            String pathk = (String)fullpath.elementAt(k);
            
            moveTo( pathk );
            
            if (isIndexedSegment(nodeName))
            {
                String newpath = pathk + "/" + nodeName;
                result.add(newpath);
            }
            else
            {
                boolean endslash = pathk.endsWith("/");
                int count = total();
                
                for (int i=0; i<count; i++)
                {
                  String px = prefixAt(i);
                  String ns = namespaceAt(i);
                  
                  if (!AppUtils.isEmpty(px) && AppUtils.isEmpty(ns)){
                    setConfig("CustomNamespace=" + px + ":" + namespace + px);
                  }
                  
                    String key = qualifiedNameAt(i);
                    if (AppUtils.isEmpty(nodeName) || nodeName.equalsIgnoreCase(key))
                    {
                        // Counters are kept as strings in the table, so each one is parsed and
                        // stored back.
                        if (!found.containsKey(key))
                        {
                            found.put(key, "1");
                        }
                        else
                        {
                            int nk = Integer.parseInt( (String)found.get(key) );
                            nk++;
                            found.put(key, "" + nk );
                        }
                        int number = Integer.parseInt( (String)found.get(key) );
                        String newpath = pathk + (endslash ? "" : "/") + key + "[" + number + "]";
                        
                        result.add(newpath); 
                    }
                    
                }
            }
        }
        return result;
    }

    /**
     * True only when the last path part ends in "[n]" with an integer n. For example, "/a/b[3]" is
     * true, while "b[x]" and "b[]" are false because parseInt fails.
     */
    public boolean isIndexedSegment(String segment)
    {

        boolean found = false;
        String value = segment;
        if (segment.startsWith("/"))
        {
            if (segment.length()>1)
            {
                int i = segment.lastIndexOf("/");
                value = segment.substring(i+1);
            }
        }
        int n = value.indexOf("[");
        if (n > -1 && value.endsWith("]") && value.length()>2)
        {
            String num = value.substring(n+1,value.length()-1);
            boolean numeric = true;
            try {
                Integer.parseInt(num);
            } 
            catch (NumberFormatException e) {
                numeric = false;
            }
            if (numeric) found = true;
        }
        return found;
    }
    
    public int count() throws RSBException
    {
        return total();
    }

    public String selectValue(String xpath)
    {
        
        moveTo(xpath);
        return currentText();
    }

    /**
     * The setting must split into exactly two parts. DefaultOutputAll is handled here, with the
     * key compared case-insensitively and a non-boolean value treated as false. Every other
     * setting goes to the document.
     */
    public void setConfig(String setting)
    {
        String[] parts = AppUtils.split(setting, "=");
        if (parts.length != 2)
        {
            throw new RuntimeException( "The config must be a key-value pair." );
        }
        
        if (parts[0].toLowerCase().equals("defaultoutputall")){
          try{
            outputAll = RSBUtils.getAsBool(parts[1]);
          }catch (RSBException bex){
            outputAll = false;
          }
        }else{
          document.config(setting);
        }
    }
    /**
      * readValues
      * reads values at the xpath and returns them space separated..
      */
    public String readValues(String xpath)
    {
        // Joins the text of each node with a leading space, so nodes "a" and "b" give " a b". When
        // nothing matches, the current node's XML is returned instead. The cursor is left on the
        // last node visited.
        String result = "";
        Vector nodes = selectNodes(xpath, "");
        if (nodes.size() == 0){
          result = currentXml();
          
        }
        for (int i=0; i<nodes.size(); i++)
        {
            moveTo((String)nodes.get(i));
            
            String value = currentText();
            result += " " + value;
        }
        return result;
    }
    
    public int attributeCount(){
      return document.getAttributeCount();
    }
    public String attributeNameAt(int pos){
      return document.getAttributeName(pos);
    }

    public String attributeValueAt(int pos){
      return document.getAttributeValue(pos);
    }
    
    /**
     * Counts children of the node at the current cursor, as set by moveTo; the other child
     * accessors use the same position.
     */
    public int total(){
      return document.getChildCount();
    }
    public String qualifiedNameAt(int pos){
      return document.getChildQualifiedName(pos);
    }
    public String namespaceAt(int pos){
      return document.getChildNamespace(pos);
    }
    public String prefixAt(int pos){
      return document.getChildPrefix(pos);
    }
    public String currentName() { return document.getName(); }
    public String currentQualifiedName(){ return document.getQualifiedName(); }
    
    public void moveTo(String xpath){
      document.setXPath(xpath);
    }

    public boolean hasPath(String xpath) throws RSBException{
      // Asks the document through the HasXPath setting, with false as the fallback when the result
      // cannot be read as a boolean.
      return AppUtils.toBool(document.config("HasXPath=" + xpath), false);
    }
    public String currentText()
    {
        return document.getText();
    }
    public String currentXml() {
      return document.getXml();
    }
}
