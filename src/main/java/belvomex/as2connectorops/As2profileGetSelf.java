/*
 * Runs the profile GetSelf operation. The data directory is set from ConnectorPaths.getProfileDir
 * on each call before delegating, and no license check is made here.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2profileops.GetSelf;

public class As2profileGetSelf implements RSBOperation {
  private GetSelf operation = new GetSelf();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    operation.setDataDir(
        ConnectorPaths.getProfileDir(context) );

    operation.exec(context);
  }
}
