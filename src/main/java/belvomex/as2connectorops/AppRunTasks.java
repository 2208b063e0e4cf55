/*
 * Publishes the library's RunTasksOperation as an RSB operation. exec() first calls
 * CheckLicense.verify, so a license or partner-limit exception stops the run before any task
 * executes.
 */
package belvomex.as2connectorops;

import PelvaLix.RunTasksOperation;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class AppRunTasks implements RSBOperation {
  private RunTasksOperation operation = new RunTasksOperation();

  public String info() {
    return operation.describe();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.execute(context);
  }       
}
