/*
 * Wraps the ReceiveFile operation and passes its info() through. exec() runs it on the same
 * context only after CheckLicense.verify succeeds.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.ReceiveFile;

public class As2ReceiveFile implements RSBOperation {
  private ReceiveFile operation = new ReceiveFile();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
