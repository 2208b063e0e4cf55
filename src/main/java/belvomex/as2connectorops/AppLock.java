/*
 * Wraps the library's LockOperation as an RSB operation. Its description serves as info(), and
 * exec() runs it only once CheckLicense.verify has passed.
 */
package belvomex.as2connectorops;

import PelvaLix.LockOperation;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class AppLock implements RSBOperation {
  private LockOperation operation = new LockOperation();

  public String info() {
    return operation.describe();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.execute(context);
  }       
}
