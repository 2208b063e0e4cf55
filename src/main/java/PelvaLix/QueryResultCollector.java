package PelvaLix;

import java.util.ArrayList;

import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBItemHandler;

/**
 * Collects the items a database operation pushes, with the operation's "prefix:" taken off the
 * attribute names (sqlite:name becomes name).
 */
public class QueryResultCollector implements RSBItemHandler {
    private final RSBContext context;
    private final String prefix;
    private final ArrayList items = new ArrayList();

    public QueryResultCollector(RSBContext context, String prefix) {
        this.context = context;
        this.prefix = prefix + ":";
    }

    public void onItem(RSBItem item) {
        RSBItem row = context.createItem();
        String[] names = item.listAttrs("*");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].startsWith(prefix) ? names[i].substring(prefix.length()) : names[i];
            row.setAttr(name, item.getAttr(names[i]));
        }
        items.add(row);
    }

    /** The collected items; empty, never null, when nothing was pushed. */
    public RSBItem[] getItems() {
        return (RSBItem[]) items.toArray(new RSBItem[0]);
    }
}
