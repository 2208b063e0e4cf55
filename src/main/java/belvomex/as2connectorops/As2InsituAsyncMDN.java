/*
 * Delegates to the InsituAsyncMDN operation, reusing its info() text. exec() calls
 * CheckLicense.verify first, so a license exception prevents the delegate from running.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.InsituAsyncMDN;

public class As2InsituAsyncMDN implements RSBOperation {
  private InsituAsyncMDN operation = new InsituAsyncMDN();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
