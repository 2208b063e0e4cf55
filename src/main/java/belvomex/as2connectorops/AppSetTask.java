/*
 * Adapts the library's SetTaskOperation to the RSB operation interface. info() returns its
 * description, and exec() runs it only after CheckLicense.verify succeeds.
 */
package belvomex.as2connectorops;

import PelvaLix.SetTaskOperation;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class AppSetTask implements RSBOperation {
  private SetTaskOperation operation = new SetTaskOperation();

  public String info() {
    return operation.describe();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.execute(context);
  }      
}
