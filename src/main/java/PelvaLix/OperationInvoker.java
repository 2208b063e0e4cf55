package PelvaLix;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBItemHandler;

/**
 * Calls a host operation by name with the inputs set here, and keeps the first item it pushes
 * so that its outputs can be read.
 */
public class OperationInvoker implements RSBItemHandler {
    private final RSBContext context;
    private final RSBItem input;
    private RSBItem output = null;

    public OperationInvoker(RSBContext context) {
        this.context = context;
        this.input = context.createItem();
    }

    public void setInput(String name, String value) {
        input.setAttr(name, value);
    }

    public void invoke(String operation) throws RSBException {
        output = null;
        context.call(operation, input, this);
    }

    public void onItem(RSBItem item) {
        if (output == null)
            output = item;
    }

    /** The named output of the first pushed item, or null. */
    public String getOutput(String name) {
        return output == null ? null : output.getAttr(name);
    }
}
