/*
 * Runs the profile SetPartner operation. Each call first sets its data directory from
 * ConnectorPaths.getProfileDir, then delegates; no license check is made here.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2profileops.SetPartner;

public class As2profileSetPartner implements RSBOperation {
  private SetPartner operation = new SetPartner();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    operation.setDataDir(
        ConnectorPaths.getProfileDir(context) );

    operation.exec(context);
  }
}
