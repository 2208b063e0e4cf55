package belvomex.as2connectorops;

import PelvaLix.HttpReceiveOperation;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * This rsb:operation is used to receive a message from
 * a trading partner.
 *
 *@rsb.name HttpReceive
 *
 */
public class HttpReceive implements RSBOperation {
  private HttpReceiveOperation operation = new HttpReceiveOperation();

  public String info() {
    return operation.info();
  }

  /**
   * The license check runs before the message is received, so a partner message is refused
   * whenever that check throws.
   */
  public void exec(RSBContext context) throws RSBException {
    CheckLicense.verify(context);
    operation.exec(context);
  }
}
