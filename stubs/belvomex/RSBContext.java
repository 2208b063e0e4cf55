// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What an operation sees of the host while it runs: its input item, the output item it fills and
 * pushes, the host's services, other operations by name and, when served, the HTTP call.
 */
public class RSBContext {
    private static final Pattern NS = Pattern.compile("<ns\\s+prefix=['\"]([^'\"]*)['\"]");
    private static final Pattern DEFAULT = Pattern.compile("<input\\s+name=['\"]?([\\w:]+)['\"]?[^>]*?\\sdefault=['\"]([^'\"]+)['\"]");

    private final RSBItem input;
    private final RSBItemHandler output;
    private final RSBHttpContext http;
    private String prefix = "";
    private RSBItem current = new RSBItem();

    public RSBContext(RSBItem input, RSBItemHandler output, RSBHttpContext http) {
        this.input = input == null ? new RSBItem() : input;
        this.output = output;
        this.http = http;
    }

    /** Runs an operation by name: its pushed items, prefixed with its namespace, go to output. */
    public static void run(String operation, RSBItem input, RSBItemHandler output, RSBHttpContext http) throws RSBException {
        RSBOperation op = RSBHost.resolve(operation);
        String info = op.info();
        // Inputs that are not given take the defaults the operation declares, on a copy of the item.
        RSBItem in = new RSBItem();
        if (input != null) {
            for (String name : input.names()) {
                for (int i = 0; i < input.getAttrCount(name); i++) {
                    in.setAttr(name, input.getAttr(name, i), i);
                }
            }
        }
        Matcher d = DEFAULT.matcher(info == null ? "" : info);
        while (d.find()) {
            if (in.getAttr(d.group(1)) == null) {
                in.setAttr(d.group(1), d.group(2));
            }
        }
        RSBContext context = new RSBContext(in, output, http);
        Matcher m = NS.matcher(info == null ? "" : info);
        if (m.find()) {
            context.prefix = m.group(1);
        }
        op.exec(context);
    }

    public String getInput(String name) throws RSBException {
        return input.getAttr(name);
    }

    public String getInput(String name, int index) throws RSBException {
        return input.getAttr(name, index);
    }

    public int getInputCount(String name) {
        return input.getAttrCount(name);
    }

    public RSBItem getInputItem() {
        return input;
    }

    public void setOutput(String name, String value) {
        if (value != null) {
            current.setAttr(name, value);
        }
    }

    public void setOutput(String name, String value, int index) {
        if (value != null) {
            current.setAttr(name, value, index);
        }
    }

    public RSBItem getOutputItem() {
        return current;
    }

    public void pushItem() {
        pushItem(null, null);
    }

    public void pushItem(String id, RSBItem item) {
        RSBItem pushed = item == null ? current : item;
        RSBItem out = new RSBItem();
        for (String name : pushed.names()) {
            String full = name.indexOf(':') < 0 && prefix.length() > 0 ? prefix + ":" + name : name;
            for (int i = 0; i < pushed.getAttrCount(name); i++) {
                out.setAttr(full, pushed.getAttr(name, i), i);
            }
        }
        current = new RSBItem();
        if (output != null) {
            output.onItem(out);
        }
    }

    public RSBItem createItem() {
        return new RSBItem();
    }

    public void call(String operation, RSBItem in) throws RSBException {
        call(operation, in, null);
    }

    public void call(String operation, RSBItem in, RSBItemHandler handler) throws RSBException {
        run(operation, in, handler, http);
    }

    /** The two extra items are not used by this host. */
    public void call(String operation, RSBItem in, RSBItemHandler handler, RSBItem a, RSBItem b) throws RSBException {
        call(operation, in, handler);
    }

    public Object getService(String name) {
        if ("log.service".equals(name)) {
            return new RSBLogService();
        }
        if ("language.service".equals(name)) {
            return new RSBLanguageService();
        }
        return null;
    }

    /** "~/x" and relative paths are taken from the application root (setting rsb.approot). */
    public String mapPath(String path) {
        String root = new File(System.getProperty("rsb.approot", ".")).getAbsolutePath();
        if (path == null || path.length() == 0 || path.equals("~")) {
            return root;
        }
        if (path.startsWith("~/")) {
            path = path.substring(2);
        }
        File f = new File(path);
        return f.isAbsolute() ? f.getPath() : new File(root, path).getPath();
    }

    public RSBHttpContext getHttpContext() {
        return http;
    }
}
