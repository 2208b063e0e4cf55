/*
 * Exposes the ReceiveMDN operation through RSB. A license exception from CheckLicense.verify stops
 * exec() before the delegate sees the context.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.ReceiveMDN;

public class As2ReceiveMDN implements RSBOperation {
  private ReceiveMDN operation = new ReceiveMDN();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
