// Stand-in for the host engine: the engine that loads these operations can't be had here.
// This runner plays its part: it runs one operation with inputs from the command line, or serves
// operations over HTTP.
package belvomex;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * java belvomex.RSBHost run &lt;operation&gt; [name=value ...]
 * Prints each pushed item as "name: value" lines with a blank line between items.
 * <p>
 * java belvomex.RSBHost serve &lt;port&gt; &lt;path&gt;=&lt;operation&gt; ... [name=value ...]
 * Serves on 127.0.0.1: each request to a path runs its operation with the servlet request and
 * response in the context. An input value written [Header-Name] takes that request header.
 */
public class RSBHost {
    private static final Map<String, RSBOperation> HOST_OPERATIONS = new HashMap<>();

    static {
        HOST_OPERATIONS.put("rsbprofile", new ProfileOperation());
        HOST_OPERATIONS.put("sqlitequery", new SqliteQuery());
        HOST_OPERATIONS.put("sqlitelisttables", new SqliteListTables());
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
            if (eq > 0 && !args[i].startsWith("/")) {
                item.setAttr(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        return item;
    }

    /** Prints pushed items, a blank line between them. */
    private static RSBItemHandler printer() {
        final boolean[] first = {true};
        return item -> {
            synchronized (System.out) {
                if (!first[0]) {
                    System.out.println();
                }
                first[0] = false;
                System.out.print(item);
                System.out.flush();
            }
        };
    }

    /**
     * Starts serving as "serve" does: args are the port, then path=operation and name=value
     * arguments. Stop it with stop().
     */
    public static Server start(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(args[0]));
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (args[i].startsWith("/") && eq > 0) {
                handler.addServlet(new ServletHolder(new OperationServlet(args[i].substring(eq + 1), args)),
                        args[i].substring(0, eq));
            }
        }
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("run")) {
            try {
                RSBContext.run(args[1], parseInputs(args, 2), printer(), null);
            } catch (RSBException ex) {
                System.out.println(ex);
                System.exit(1);
            }
        } else if (args.length >= 3 && args[0].equals("serve")) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            start(rest).join();
        } else {
            System.err.println("usage: RSBHost run <operation> [name=value ...]");
            System.err.println("       RSBHost serve <port> <path>=<operation> ... [name=value ...]");
            System.exit(2);
        }
    }

    /**
     * Runs one operation per request. The body is left unread for the operation, and nothing is
     * written after it; only a failed operation that wrote nothing gets an error status.
     */
    static class OperationServlet extends HttpServlet {
        private final String operation;
        private final String[] args;

        OperationServlet(String operation, String[] args) {
            this.operation = operation;
            this.args = args;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            RSBItem input = parseInputs(args, 1);
            for (String name : input.names()) {
                String value = input.getAttr(name);
                if (value != null && value.length() > 2 && value.startsWith("[") && value.endsWith("]")) {
                    input.setAttr(name, request.getHeader(value.substring(1, value.length() - 1)));
                }
            }
            try {
                RSBContext.run(operation, input, printer(), new RSBHttpContext(request, response));
            } catch (RSBException ex) {
                System.err.println(ex);
                if (!response.isCommitted()) {
                    response.sendError(500, ex.getMessage());
                }
            }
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

    /** sqliteQuery: runs the query on the database file conn; one item per row, named by column. */
    static class SqliteQuery implements RSBOperation {
        public String info() {
            return "<rsb:info desc='Runs a query on a SQLite database.'><ns prefix='sqlite'/></rsb:info>";
        }

        public void exec(RSBContext context) throws RSBException {
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + context.getInput("conn"));
                 Statement st = conn.createStatement()) {
                if (st.execute(context.getInput("query"))) {
                    ResultSet rs = st.getResultSet();
                    ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            context.setOutput(meta.getColumnLabel(i), rs.getString(i));
                        }
                        context.pushItem();
                    }
                }
            } catch (SQLException ex) {
                throw new RSBException("sqlite:query", ex.getMessage());
            }
        }
    }

    /** sqliteListTables: one item per table of the database file conn, with its name. */
    static class SqliteListTables implements RSBOperation {
        public String info() {
            return "<rsb:info desc='Lists the tables of a SQLite database.'><ns prefix='sqlite'/></rsb:info>";
        }

        public void exec(RSBContext context) throws RSBException {
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + context.getInput("conn"));
                 ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    context.setOutput("name", rs.getString("TABLE_NAME"));
                    context.pushItem();
                }
            } catch (SQLException ex) {
                throw new RSBException("sqlite:listtables", ex.getMessage());
            }
        }
    }
}
