// Stand-in for the host engine: the engine that loads these operations can't be had here.
// This runner plays its part: it runs one operation with inputs from the command line.
package belvomex;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * java belvomex.RSBHost run &lt;operation&gt; [name=value ...]
 * Prints each pushed item as "name: value" lines with a blank line between items.
 */
public class RSBHost {
    private static final Map<String, RSBOperation> HOST_OPERATIONS = new HashMap<>();

    static {
        HOST_OPERATIONS.put("rsbprofile", new ProfileOperation());
    }

    /** A host operation by name, a class name, or an as2connectorops name with a lower-case first letter. */
    public static RSBOperation resolve(String name) throws RSBException {
        RSBOperation op = HOST_OPERATIONS.get(name.toLowerCase());
        if (op != null) {
            return op;
        }
        String[] candidates = {name, "belvomex.as2connectorops." + Character.toUpperCase(name.charAt(0)) + name.substring(1)};
        for (String candidate : candidates) {
            try {
                return (RSBOperation) Class.forName(candidate).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException ex) {
                // try the next form
            } catch (ReflectiveOperationException | ClassCastException ex) {
                throw new RSBException("rsb:operation", "Cannot create operation " + name + ": " + ex);
            }
        }
        throw new RSBException("rsb:operation", "Unknown operation: " + name);
    }

    /** Fills an item from name=value arguments; name#=value appends to a multi-valued input. */
    static RSBItem parseInputs(String[] args, int from) {
        RSBItem item = new RSBItem();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                item.setAttr(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        return item;
    }

    public static void main(String[] args) {
        if (args.length < 2 || !args[0].equals("run")) {
            System.err.println("usage: RSBHost run <operation> [name=value ...]");
            System.exit(2);
        }
        try {
            final boolean[] first = {true};
            RSBContext.run(args[1], parseInputs(args, 2), item -> {
                if (!first[0]) {
                    System.out.println();
                }
                first[0] = false;
                System.out.print(item);
            }, null);
        } catch (RSBException ex) {
            System.out.println(ex);
            System.exit(1);
        }
    }

    /** rsbProfile: the data directory from the setting rsb.datadir. */
    static class ProfileOperation implements RSBOperation {
        public String info() {
            return "<rsb:info desc='Host profile settings.'><ns prefix='profile'/></rsb:info>";
        }

        public void exec(RSBContext context) throws RSBException {
            context.setOutput("as2connector_datadir_global",
                    new File(System.getProperty("rsb.datadir", "data")).getAbsolutePath());
            context.pushItem();
        }
    }
}
