/*
 * Adds or updates a named task in an XML file. execute reads the inputs, creates a file holding
 * only the root element if none exists, gathers the param:* inputs and calls writeTask. writeTask
 * rebuilds the whole file: it opens each element of the root path, copies other child nodes,
 * merges the task into those read from the file, writes every task, closes the elements and
 * overwrites the file.
 */
package PelvaLix;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * The SetTask Operation adds or updates a task in an XML task file.
 */
public class SetTaskOperation extends TaskOperation{
    /**
     * Returns the XML descriptor of the operation's inputs and outputs.
     */
    public String describe() { 
        return "<rsb:info desc='Set a task.'>" + 
            "<ns prefix='app' name='http://www.belvomex.com/ns?AppOps/v1/'/>" + 
            "<input name='filename' desc='File where the tasks are stored' required='true'/>" +
            "<input name='xmlroot' desc='The xml root.' default='Tasks'/>" +
            "<input name='taskname' desc='The task name.' required='true'/>" +
            "<input name='script' desc='The script to set.'/>" +
            "<input name='param:*' desc='Parameters to the script.'/>" +
            "<output name='warning#' desc='Any warning messages during an update'  />" +
            "</rsb:info>";
    }

    /**
      * Update the task file.
      */
    public void execute( RSBContext ctx ) throws RSBException {
        // xmlRoot is an inherited field, so execute sets it before anything else uses it.
        String fileName = ctx.getInput("filename");
        xmlRoot = ctx.getInput("xmlroot");
        
        if (AppUtils.isEmpty(fileName)){
            warn(ctx, "The file name must be set.");
        }else{
            // Gives writeTask a document to parse; an xmlroot of "Tasks" yields
            // "<Tasks>\n</Tasks>".
            if (!AppUtils.fileExists(fileName)){
                String xml = "<" + xmlRoot + ">\n";
                xml += "</" + xmlRoot + ">";
                AppUtils.writeFile(ctx, AppUtils.encode(xml), fileName,true,false);
            }
            
            String taskName = ctx.getInput("taskname");
            String script = ctx.getInput("script");
            String interval = ctx.getInput("runinterval");
            Hashtable params = collectParams(ctx, "param");
            
            // lastrun is null, so an existing task keeps its stored last-run value.
            writeTask(ctx, fileName, xmlRoot,taskName,script,interval,null, params);
            
            ctx.setOutput("created", fileName + " has been created.");
        }
        // Runs in both branches, so either the warning or the created output is emitted.
        ctx.pushItem();
    }
    
  
  /**
   * Any null or empty script, interval or lastrun leaves the task's current value unchanged.
   * params is null when there are no parameters.
   */
  public static void writeTask(RSBContext ctx, String filename, String xmlroot, String taskname, String script, String interval, String lastrun, Hashtable params ) throws RSBException{
    Hashtable tasks = new Hashtable();
    StringBuffer rbuf = new StringBuffer();
    String lvl = "";
    String content = AppUtils.decode(AppUtils.readFile(ctx, filename));
    XPathNavigator xdoc = new XPathNavigator(ctx, content);
    // Each part becomes one nested opening tag, indented two spaces deeper per level.
    String[] pathparts = AppUtils.tokenize(xmlroot, true, "/");
    String curPath = "";
    
    // Open the root nodes and copy the existing nodes that are not tasks
    for (int i=0; i < pathparts.length; i++){
      rbuf.append(lvl + "<" + pathparts[i] + ">\n");
      lvl = lvl + "  ";
      curPath += "/" + pathparts[i];
      
      if (xdoc.hasPath(curPath)){
        xdoc.moveTo(curPath);
        // Children named like the last path part are the tasks themselves, which are rewritten
        // from getTasks, so only other children are copied here. The name comparison ignores case.
        if (!xdoc.currentName().toLowerCase().equals( pathparts[pathparts.length-1].toLowerCase() )){
          int scnt = xdoc.count();
          for (int k=1; k <= scnt; k++){
            // "/[k]/" selects the k-th child by position, counting from 1.
            xdoc.moveTo(curPath + "/[" + k + "]/");
            if (!xdoc.currentName().toLowerCase().equals( pathparts[pathparts.length-1].toLowerCase()) ){
              rbuf.append( lvl + "<" + xdoc.currentName() + ">" + xdoc.currentXml() + "</" + xdoc.currentName() + ">\n" );
            }
          }
        }
      }
    }
    
    // Build a list of scheduled scripts.
    if (AppUtils.fileExists(filename)){
      // Tasks are keyed by name, so an existing task with this name is updated in place rather
      // than duplicated.
      tasks = getTasks(ctx, "/" + xmlroot, filename);
    }
    ScheduledScript ss = (ScheduledScript)tasks.get(taskname);
    if (ss == null){
      ss = new ScheduledScript();
      ss.setName(taskname);
      tasks.put(taskname, ss);
    }
    
    if (script != null && script.length() > 0 ){
      ss.setScript(script);
    }
    if (interval != null && interval.length() > 0 ){
      ss.setRunInterval(interval);
    }
    if (lastrun != null && lastrun.length() > 0 ){
      ss.setLastRun(lastrun);
    }
    
    // Add the parameters.
    if (params != null){
      Enumeration keys = params.keys();
      while (keys.hasMoreElements()){
        String key = keys.nextElement().toString();
        ss.addScriptInput(key,  params.get(key).toString());
      }
    }
    
    // Hashtable enumeration order is unspecified, so the tasks may be written in a different order
    // than they had in the file.
    Enumeration keys = tasks.keys();
    while (keys.hasMoreElements()){
      ss = (ScheduledScript) tasks.get(keys.nextElement().toString() );
      rbuf.append(ss.toXml(lvl));
    }
    
    // Close the nodes.
    for (int i=pathparts.length-1; i >= 0; i--){
      // Removes two spaces per level to mirror the opening indentation; the check stops lvl from
      // getting shorter than empty.
      int ppos = lvl.length() - 2;
      lvl = (ppos >= 0) ? lvl.substring(0, ppos) : lvl;
      rbuf.append(lvl + "</" + pathparts[i] + ">\n");
    }
    
    AppUtils.writeFile(ctx, AppUtils.encode(rbuf.toString()), filename,true,false);
  }
    
    
  /**
   * Returns null when there are no prefix:* inputs. Keys lose the prefix and colon and are
   * lower-cased, so "param:Foo" becomes "foo". Names that differ only in case keep the last value.
   */
  private Hashtable collectParams(RSBContext ctx, String prefix) throws RSBException{
    Hashtable params = null;
    
    String[] inputs = ctx.getInputItem().listAttrs(prefix + ":*");
    if (inputs != null && inputs.length > 0){
      params = new Hashtable();
      for (int i=0; inputs != null && i < inputs.length; i++){
        String key = inputs[i].substring(prefix.length()+1);
        String value = ctx.getInput(inputs[i]);
        params.put(key.toLowerCase(), value);
      }
    }
    
    return params;
  }
}
