/*
 * Exposes the SendFile operation as an RSB operation. exec() checks the license through
 * CheckLicense.verify, then passes the context to the delegate.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.SendFile;

public class As2SendFile implements RSBOperation {
  private SendFile operation = new SendFile();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
