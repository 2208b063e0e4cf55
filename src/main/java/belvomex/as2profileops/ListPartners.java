/*
 * Lists trading partners, one pushed item each. Partners come either from the partner files under
 * the data directory or from a partners/properties table cache reached through the conn input.
 * exec reads the partner files and rebuilds the cache when the two tables are not both present;
 * otherwise it reads the cached rows. Both paths fill partnerNames and partnerProperties, which
 * the final loop turns into outputs.
 */
package belvomex.as2profileops;

import PelvaLix.Connector;
import PelvaLix.ConnectorListener;
import PelvaLix.As2Util;
import PelvaLix.DatabaseQueries;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class ListPartners extends PartnerOperationBase implements ConnectorListener, RSBOperation {

	public String info() {
		return ("<rsb:info desc='List all trading partners'>" +
				"<ns prefix='a2p' name='http://www.vendor.example/ns?As2profileOps/v1/'/>"+
				"<input name='datadir' source='tp_datadir' desc='Directory where the trading partner data is stored' default=''/>" +
				"<input name='conn' desc='The connection string or database URL' />" +
				"<input name='updatecache' desc='When true, the cache will be updated.' def='false' />" +
				"<output name='orgname' desc='The organization Name.' />" +
				"<output name='friendlyname' desc='The friendly name.' />" +
				"<output name='type' desc='Partner type'/>" +
				"<output name='automationenabled' desc='If true, enable automation'/>" +
			"</rsb:info>");
	}

	/**
	 * Holds partner names in output order and, for each partner, a map of FriendlyName,
	 * PartnerType and AutomateSend. These fields are shared by exec and firePartner and are not
	 * cleared inside exec.
	 */
	private Vector partnerNames = new Vector();
	private Hashtable partnerProperties = new Hashtable();

	public void exec(RSBContext context) throws RSBException {
		try {
			if (dataDir == null || dataDir.length() == 0) {
	    		dataDir = context.mapPath(context.getInput("datadir"));
			}
			
		    String conn = context.getInput("conn");

		    int tableCount = 0;

		    // Without conn, tableCount stays 0, so the partner files are always read directly and
		    // no cache is used.
		    if (!As2Util.isEmpty(conn)) {
		    	boolean updatecache = As2Util.getBoolean(context.getInput("updatecache"), false);
		    	// updatecache drops both tables and leaves tableCount at 0, which forces a rebuild
		    	// below.
		    	if (updatecache) {
			    	DatabaseQueries.runQuery(context, conn, "DROP TABLE IF EXISTS partners", 1);
					DatabaseQueries.runQuery(context, conn, "DROP TABLE IF EXISTS properties", 1);
			    } else {
				    RSBItem[] items = DatabaseQueries.listTables(context, conn, 1);
			    	for (int i = 0; i < items.length; i++) {
			    		// Names are compared lower-cased, so PARTNERS also counts; the cache is
			    		// used only when both tables are found and the count reaches 2.
			    		String name = items[i].getAttr("name").toLowerCase();
			    		if (name.equals("partners") || name.equals("properties")) {
			    			tableCount ++;
			    		}
			    	}
			    }
		    }

	    	if (tableCount != 2) {
	    		StringBuffer sbprops = new StringBuffer();
	    		StringBuffer sbpartners = new StringBuffer();

			    if (!As2Util.isEmpty(conn)) {
			    	DatabaseQueries.runQuery(context, conn, "CREATE TABLE IF NOT EXISTS partners(name TEXT NOT NULL PRIMARY KEY, UNIQUE (name))", 1);
					DatabaseQueries.runQuery(context, conn, "CREATE TABLE IF NOT EXISTS properties(partner TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (partner, name), UNIQUE (partner, name), FOREIGN KEY (partner) REFERENCES partners(name))", 1);
			    }

	       		// partnerNames is filled through firePartner, so the loop below sees whatever
	       		// partners the connector reported that way.
	       		Connector connector = new Connector(this);
				connector.setDataDir(dataDir);
				connector.loadAllPartners();

		       for (int i = 0; i < partnerNames.size(); i++) {
			        String pname = (String)partnerNames.get(i);

			        connector.openPartner(pname);
			        // A missing FriendlyName falls back to the partner name and a missing
			        // PartnerType to AS2; AutomateSend is left out of the map when it is null.
			        String friendlyName = As2Util.defaultIfEmpty(connector.getProperty("FriendlyName"),pname);
			        String partType = As2Util.defaultIfEmpty(connector.getProperty("PartnerType"), "AS2");
			        String automateSend = connector.getProperty("AutomateSend");

					Hashtable partnerprops = new Hashtable();
					partnerProperties.put(pname, partnerprops);
					partnerprops.put("FriendlyName", friendlyName);
					partnerprops.put("PartnerType", partType);
					if (automateSend != null) partnerprops.put("AutomateSend", automateSend);

		    		// Quotes are doubled inside each literal, so partners A and O'Neil give SELECT
		    		// 'A' UNION ALL SELECT 'O''Neil'. Each partner also adds three property rows.
		    		if (i != 0) sbpartners.append(" UNION ALL");
		    		sbpartners.append(" SELECT '").append(pname.replace("'", "''")).append("'");

			    	if (i != 0) sbprops.append(" UNION ALL");
					sbprops.append(" SELECT '").append(pname.replace("'", "''")).append("', '").append("FriendlyName").append("', '").append(friendlyName.replace("'", "''")).append("'");
				    sbprops.append(" UNION ALL SELECT '").append(pname.replace("'", "''")).append("', '").append("PartnerType").append("', '").append(partType.replace("'", "''")).append("'");
				    sbprops.append(" UNION ALL SELECT '").append(pname.replace("'", "''")).append("', '").append("AutomateSend").append("', '").append(String.valueOf(automateSend).replace("'", "''")).append("'");
		    	}
		        // No insert runs when there is no conn or no partner was found.
		        if (sbprops.length() > 0 && sbpartners.length() > 0 && !As2Util.isEmpty(conn)) {
			    	DatabaseQueries.runQuery(context, conn, "INSERT OR REPLACE INTO partners(name) " + sbpartners.toString(), 1);
			    	try { 
			    		DatabaseQueries.runQuery(context, conn, "INSERT OR REPLACE INTO properties(partner, name, value) " + sbprops.toString(), 1);
			    	} catch (RSBException e) {
				    	// If the properties insert fails, the partners table is dropped, so the
				    	// next call counts fewer than two tables and rebuilds.
				    	DatabaseQueries.runQuery(context, conn, "DROP TABLE IF EXISTS partners", 1);
		    			throw e;
			    	}
		        }
		    }  else {
			    // Rows arrive ordered by partner, and each partner joins partnerNames the first
			    // time it appears, so the output follows that order.
			    RSBItem[] items = DatabaseQueries.runQuery(context, conn, "SELECT * FROM properties WHERE name='FriendlyName' OR name='PartnerType' OR name='AutomateSend' ORDER BY partner", 1);
			    for (int i = 0; i < items.length; i++) {
			    	RSBItem item = items[i];
			        String partner = item.getAttr("partner");
			        Hashtable partnerprops;
			        if (partnerProperties.containsKey(partner)) {
			        	partnerprops = (Hashtable)partnerProperties.get(partner);
			        } else {
			        	partnerprops = new Hashtable();
			        	partnerNames.add(partner);
			        	partnerProperties.put(partner, partnerprops);
			        }

			        partnerprops.put(item.getAttr("name"), item.getAttr("value"));
			    }
		    }

	    	for (int i = 0; i < partnerNames.size(); i++) {
		        String partner = partnerNames.get(i).toString();
				context.setOutput("orgname", partner);
		        Hashtable partnerprops = (Hashtable)partnerProperties.get(partner);
		        // friendlyname falls back to the partner name, while type and automationenabled
		        // are null when absent.
		        context.setOutput("friendlyname", As2Util.defaultIfEmpty(partnerprops.get("FriendlyName") == null ? null : partnerprops.get("FriendlyName").toString(), partner) );
		        context.setOutput("type",  partnerprops.get("PartnerType") == null ? null : partnerprops.get("PartnerType").toString() );
		        context.setOutput("automationenabled",  partnerprops.get("AutomateSend") == null ? null : partnerprops.get("AutomateSend").toString() );
		    	context.pushItem(partner, null);
	    	}
		} catch(Exception ex) {
			// Any failure, from SQL or from the connector, is rethrown as a ListPartners error
			// with the exception described.
			throw ProfileHelper.createError("ListPartners",  As2Util.describe(ex));
		}
	}

	//ConnectorListener
	public void fireError(int code, String description) {
	}

	public void firePartner(String partner, String url) {
		partnerNames.add(partner);
	}

	public void firePartnerDirectory(String partner, String[] dirs) {
	}

	public void fireProperty(String key, String value) {
	}
}
