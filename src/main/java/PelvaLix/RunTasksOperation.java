package PelvaLix;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The RunTasks Operation calls the script of every task of an XML task file whose run interval
 * has passed since its last run.
 */
public class RunTasksOperation extends TaskOperation{
    public String describe() { 
        return "<rsb:info desc='Run the tasks that are due.'>" + 
            "<ns prefix='app' name='http://www.belvomex.com/ns?AppOps/v1/'/>" + 
            "<input name='filename' desc='File where the tasks are stored' required='true'/>" +
            "<input name='xmlroot' desc='The xml root.' default='Tasks'/>" +
            "<output name='taskname' desc='A task that was run, one item per task.'/>" +
            "<output name='warning#' desc='Any warning messages'  />" +
            "</rsb:info>";
    }

    /**
      * Run the due tasks. The last run is stamped in the file before the script is called, so a
      * script that fails waits a full interval before it is tried again; its error stops the run.
      */
    public void execute( RSBContext ctx ) throws RSBException {
        String fileName = ctx.getInput("filename");
        xmlRoot = ctx.getInput("xmlroot");
        
        if (AppUtils.isEmpty(fileName)){
            warn(ctx, "The file name must be set.");
            ctx.pushItem();
            return;
        }
        if (!AppUtils.fileExists(fileName)){
            return;
        }
        
        Hashtable tasks = getTasks(ctx, "/" + xmlRoot, fileName);
        Enumeration names = tasks.keys();
        while (names.hasMoreElements()){
            ScheduledScript ss = (ScheduledScript)tasks.get(names.nextElement());
            long runTime = ss.lastRunTime.getDate().getTime() + ss.runInterval;
            if (AppUtils.isEmpty(ss.getScript()) || runTime > As2Util.now().getTime()){
                continue;
            }
            
            SetTaskOperation.writeTask(ctx, fileName, xmlRoot, ss.getName(), null, null, DateTimeValue.create().format("s"), null);
            
            RSBItem item = ctx.createItem();
            Hashtable inputs = ss.getScriptInputs();
            Enumeration keys = inputs.keys();
            while (keys.hasMoreElements()){
                String key = keys.nextElement().toString();
                item.setAttr(key, inputs.get(key).toString());
            }
            ctx.call(ss.getScript(), item);
            
            ctx.setOutput("taskname", ss.getName());
            ctx.pushItem();
        }
    }
}
