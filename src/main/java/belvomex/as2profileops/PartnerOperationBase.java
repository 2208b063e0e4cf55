/*
 * Holds a public data directory path, empty by default, for subclasses.
 */
package belvomex.as2profileops;

public class PartnerOperationBase {
	public String dataDir = "";

	public void setDataDir(String datadir) {
		this.dataDir = datadir;
	}

}
