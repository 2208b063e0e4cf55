/*
 * Exposes the library's GetTaskOperation as an RSB operation. info() returns its description, and
 * exec() runs it only after CheckLicense.verify returns without throwing.
 */
package belvomex.as2connectorops;

import PelvaLix.GetTaskOperation;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class AppGetTask implements RSBOperation {
  private GetTaskOperation operation = new GetTaskOperation();

  public String info() {
    return operation.describe();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.execute(context);
  }       
}
