/*
 * Wraps the RestartFile operation and reuses its info() text. exec() runs it only after
 * CheckLicense.verify has returned without an exception.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.RestartFile;

public class As2RestartFile implements RSBOperation {
  private RestartFile operation = new RestartFile();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
