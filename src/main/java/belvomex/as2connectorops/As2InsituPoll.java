/*
 * Wraps the InsituPoll operation for RSB. It reuses the delegate's info(), and exec() runs the
 * delegate only once CheckLicense.verify has returned.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.InsituPoll;

public class As2InsituPoll implements RSBOperation {
  private InsituPoll operation = new InsituPoll();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
