package PelvaLix;

import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Base of the operations on an XML task file: the tasks are the child elements of the xml root,
 * each one a ScheduledScript. The host runs them through info and exec.
 */
public abstract class TaskOperation implements RSBOperation {
    /**
     * Path of the element that holds the tasks, e.g. "Tasks".
     */
    protected String xmlRoot = null;

    public abstract String describe();

    public abstract void execute( RSBContext ctx ) throws RSBException;

    public String info() {
        return describe();
    }

    public void exec( RSBContext ctx ) throws RSBException {
        execute(ctx);
    }

    /**
      * The tasks under xpath in the file, by task name; none when the file has no such element.
      */
    public static Hashtable getTasks(RSBContext ctx, String xpath, String file) throws RSBException{
        Hashtable tasks = new Hashtable();
        XPathNavigator xdoc = XPathNavigator.open(ctx, file);
        if (!xdoc.hasPath(xpath)){
            return tasks;
        }
        xdoc.moveTo(xpath);
        int count = xdoc.count();
        for (int i=1; i <= count; i++){
            xdoc.moveTo(xpath + "/[" + i + "]/");
            ScheduledScript ss = new ScheduledScript();
            ss.load(ctx, "<" + xdoc.currentName() + ">" + xdoc.currentXml() + "</" + xdoc.currentName() + ">");
            tasks.put(ss.getName(), ss);
        }
        return tasks;
    }

    /**
      * Adds a message to the warning outputs of the item to be pushed.
      */
    protected void warn(RSBContext ctx, String message){
        ctx.setOutput("warning#", message);
    }
}
