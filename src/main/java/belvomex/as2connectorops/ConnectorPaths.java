/*
 * Builds fault exceptions and locates the connector's profiles directory. It runs the rsbProfile
 * operation with action "get" and reads data-directory settings from that operation's outputs.
 */
package belvomex.as2connectorops;

import PelvaLix.As2Util;
import PelvaLix.OperationInvoker;

import belvomex.RSBContext;
import belvomex.RSBException;

class ConnectorPaths {

    /**
     * The operation name is prefixed with "fa:", the same prefix the operations in this package
     * declare for their namespace.
     */
    public static RSBException newFault(String operation, String message) {
        return new RSBException("fa:" + operation, message);
    }

    public static String getProfileDir(RSBContext context) throws RSBException
    {
        OperationInvoker tools = new OperationInvoker(context);
        tools.setInput("action", "get");
        tools.invoke("rsbProfile");
        String d = tools.getOutput("profile:as2connector_datadir_global");
        // A non-empty connector-specific data directory wins and gets a plain "profiles"
        // subfolder. Otherwise the global default directory is used with "as2connector/profiles"
        // under it, mapped through the context either way.
        if (d != null && d.length() > 0)
        {
            return As2Util.combinePath(context.mapPath(d), "profiles");
        }
        d = tools.getOutput("profile:default_datadir_global");
        return As2Util.combinePath(context.mapPath(d), "as2connector/profiles");
    }

}
