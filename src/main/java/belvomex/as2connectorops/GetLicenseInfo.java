/*
 * Publishes the serial number and partner limit from a LicenseInfo built on the context, under the
 * same output names that CheckLicense.exec uses, without calling CheckLicense.
 */
package belvomex.as2connectorops;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.LicenseInfo;

public class GetLicenseInfo implements RSBOperation {
  public String info() {
    return "<rsb:info desc='Gets license info for AS2 Connect.'></rsb:info>";
  }

  public void exec(RSBContext context)
      throws RSBException {

    LicenseInfo licenseInfo = new LicenseInfo(context);

    context.setOutput("license:serialnumber", licenseInfo.getSerialNumber());
    context.setOutput("license:maxpartners", "" + licenseInfo.getMaxPartners());
    context.pushItem();
  }
}
