/*
 * Looks up one task by name in an XML task file and returns its name, script, run interval, last
 * run and script parameters as outputs. An empty file name, a missing file or an unknown task name
 * gives a warning instead of outputs.
 */
package PelvaLix;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * The GetTask Operation reads a task back from an XML task file.
 */
public class GetTaskOperation extends TaskOperation{
    public String describe() { 
        return "<rsb:info desc='Get a task.'>" + 
            "<ns prefix='app' name='http://www.belvomex.com/ns?AppOps/v1/'/>" + 
            "<input name='filename' desc='File where the tasks are stored' required='true'/>" +
            "<input name='xmlroot' desc='The xml root.' default='Tasks'/>" +
            "<input name='taskname' desc='The task name.' required='true'/>" +
            "<output name='taskname' desc='The task name.'/>" +
            "<output name='script' desc='The script of the task.'/>" +
            "<output name='runinterval' desc='The run interval, [d.]hh:mm:ss.'/>" +
            "<output name='lastrun' desc='The time of the last run.'/>" +
            "<output name='param:*' desc='Parameters to the script.'/>" +
            "<output name='warning#' desc='Any warning messages'  />" +
            "</rsb:info>";
    }

    /**
      * Read the task from the task file.
      */
    public void execute( RSBContext ctx ) throws RSBException {
        String fileName = ctx.getInput("filename");
        // Stored in the inherited field. With the default 'Tasks', the path passed to getTasks is
        // "/Tasks".
        xmlRoot = ctx.getInput("xmlroot");
        String taskName = ctx.getInput("taskname");
        
        if (AppUtils.isEmpty(fileName)){
            warn(ctx, "The file name must be set.");
        }else{
            ScheduledScript ss = null;
            // A file that does not exist leaves ss null, so it is reported the same way as an
            // unknown task name.
            if (AppUtils.fileExists(fileName)){
                ss = (ScheduledScript)getTasks(ctx, "/" + xmlRoot, fileName).get(taskName);
            }
            
            if (ss == null){
                warn(ctx, "The task " + taskName + " was not found.");
            }else{
                ctx.setOutput("taskname", ss.getName());
                ctx.setOutput("script", ss.getScript());
                ctx.setOutput("runinterval", ss.getRunInterval());
                ctx.setOutput("lastrun", ss.getLastRun());
                // Each script parameter becomes its own output named after its key; key "x" gives
                // "param:x". The value is written as its toString text.
                Hashtable params = ss.getScriptInputs();
                Enumeration keys = params.keys();
                while (keys.hasMoreElements()){
                    String key = keys.nextElement().toString();
                    ctx.setOutput("param:" + key, params.get(key).toString());
                }
            }
        }
        // Reached on every path, warnings included, so each call pushes exactly one item.
        ctx.pushItem();
    }
}
