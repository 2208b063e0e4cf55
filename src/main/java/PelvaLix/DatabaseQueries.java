package PelvaLix;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

public class DatabaseQueries {
    /**
     * Runs a query through the "&lt;type&gt;Query" operation of the context.
     *
     * @param context RSBContext connector context.
     * @param url Connection string of the database.
     * @param query Query to be executed.
     * @param type Database type: 1 (sqlite), 2 (sql) or 3 (mysql)
     * @return An array of RSBItem as results
     */
    public static RSBItem[] runQuery(RSBContext context, String url,
                                     String query, int type) throws
        RSBException {
        // An unknown type throws here, before any parameters are built or any call is made.
        String prefix = getTypePrefix(type);
        String method = prefix + "Query";
        RSBItem params = context.createItem();
        params.setAttr("database", "");
        params.setAttr("conn", url);
        params.setAttr("query", query);

        // Results arrive through this collector during context.call and are read back after the
        // call returns.
        QueryResultCollector collector = new QueryResultCollector(context, prefix);

        context.call(method, params, collector, context.createItem(), context.createItem());

        return collector.getItems();
    }

    /**
     * Returns the list of tables through the "&lt;type&gt;ListTables" operation of the context.
     *
     * @param context Connector context.
     * @param url Connection string of the database.
     * @param type Database type: 1 (sqlite), 2 (sql) or 3 (mysql)
     * @return An array of RSBItem as results
     */
    public static RSBItem[] listTables(RSBContext context, String url, int type) throws RSBException {
        String prefix = getTypePrefix(type);
        String method = prefix + "ListTables";
        RSBItem params = context.createItem();
        params.setAttr("database", "");
        params.setAttr("conn", url);
        QueryResultCollector collector = new QueryResultCollector(context, prefix);
        context.call(method, params, collector, context.createItem(), context.createItem());
        return collector.getItems();
    }

    /**
     * The prefix names the operation. For example, runQuery with type 3 calls "mysqlQuery", and
     * listTables with type 1 calls "sqliteListTables".
     */
    private static String getTypePrefix(int typeId) throws RSBException {
        switch (typeId) {
            case 1: return "sqlite";
            case 2: return "sql";
            case 3: return "mysql";
            default : throw new ConnectorException("No such type of database, please confirm and try again.");

        }
    }
}
