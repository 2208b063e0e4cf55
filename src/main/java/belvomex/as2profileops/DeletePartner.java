/*
 * Deletes the trading partner named by the orgname input from a database, when one is given, and
 * from the data directory. When the conn input is set and its database has both a partners and a
 * properties table, the partner's rows are deleted from each. Removal from the data directory then
 * runs on every path that gets that far without an error. The success output is set to True or
 * False, and an item is pushed either way.
 */
package belvomex.as2profileops;

import PelvaLix.Connector;
import PelvaLix.As2Util;
import PelvaLix.DatabaseQueries;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class DeletePartner extends PartnerOperationBase implements RSBOperation {

	public String info() {
		// Only orgname is required; datadir defaults to empty and is sourced from tp_datadir.
		return "<rsb:info desc='Delete specified trading partner'><ns prefix='a2p' name='http://www.belvomex.com/ns?As2profileOps/v1/'/><input name='datadir' source='tp_datadir' desc='Directory where the trading partner data is stored' default=''/><input name='conn' desc='The connection string or database URL' /><input name='orgname' desc='The organization Name.' required='true'/><output name='success' desc='If true is success. Otherwise false.'/></rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException {
		try {
			// A dataDir already set on this instance is kept, and the datadir input is then
			// ignored.
			if (dataDir == null || dataDir.length() == 0) {
				dataDir = context.mapPath(context.getInput("datadir"));
			}

			String orgName = context.getInput("orgname");

			String dbConnStr = context.getInput("conn");

			int tableCount = 0;

			if (!As2Util.isEmpty(dbConnStr)) {
				RSBItem[] tables = DatabaseQueries.listTables(context, dbConnStr, 1);
				for (int i = 0; i < tables.length; i++) {
					String name = tables[i].getAttr("name").toLowerCase();
					if (name.equals("partners") || name.equals("properties")) { tableCount++; }
				}
			}

			// Both tables must be present; if either is missing, or no conn is given, the database
			// is left untouched.
			if (tableCount == 2) {
				// Single quotes are doubled so the name stays inside the SQL literal, for example
				// a'b becomes a''b.
				DatabaseQueries.runQuery(context, dbConnStr, "DELETE FROM partners WHERE name='" + orgName.replace("'", "''") + "'", 1);
				try {
					DatabaseQueries.runQuery(context, dbConnStr, "DELETE FROM properties WHERE partner='" + orgName.replace("'", "''") + "'", 1);
				} catch (RSBException ex) {
					//restore the partner row when its properties could not be deleted
					DatabaseQueries.runQuery(context, dbConnStr, "INSERT OR REPLACE INTO partners(name) SELECT '" + orgName.replace("'", "''") + "'", 1);

					throw ex;
				}
			}

			Connector connector = new Connector();

			connector.setDataDir(dataDir);
			connector.deletePartner(orgName);

			context.setOutput("success", "True");
		} catch (Exception e) {
			// Any failure, including a rethrown database error, sets success to False and is
			// wrapped as a DeletePartner error, and the finally block still pushes the item.
			context.setOutput("success", "False");
			throw ProfileHelper.createError("DeletePartner", As2Util.exceptionMessage(e));
		}
		finally {
			context.pushItem();
		}

	}
}
