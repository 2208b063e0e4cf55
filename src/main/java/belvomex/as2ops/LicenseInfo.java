package belvomex.as2ops;

import PelvaLix.ConnectorBase;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.as2connectorops.CheckLicense;

/**
 * License details of this installation, read through {@link CheckLicense}.
 */
public class LicenseInfo extends ConnectorBase {

    private String[] serialNumbers = new String[1];
    private int[] licenseLevels = new int[1];
    private RSBContext context = null;
    public LicenseInfo(RSBContext context) throws RSBException
    {
        super(context);
        this.context = context;
        licenseLevels[0] = 0;
        try {
            CheckLicense.readLicense(context, serialNumbers, licenseLevels);
        }
        catch (Exception ex)  {

        }
    }

    /*
	 * Whether a full, paid license exists.
	 */
    public int getPaidVersion() throws RSBException {
        return licenseLevels[0];
    }

    /**
     * Returns the max number of trading partners that the connector can handle.
     */
    public int getMaxPartners() throws RSBException {
        return licenseLevels[0];
    }

    /**
     * Returns the serial number from the license.
     */
    public String getSerialNumber() throws RSBException {
        return serialNumbers[0];
    }
}
