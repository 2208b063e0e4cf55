/*
 * Runs the InsituReceiveFile operation behind a license check. The delegate's info() is passed
 * through, and exec() calls CheckLicense.verify before handing the context on.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.InsituReceiveFile;

public class As2InsituReceiveFile implements RSBOperation {
  private InsituReceiveFile operation = new InsituReceiveFile();

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
