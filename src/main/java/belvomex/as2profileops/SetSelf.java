/*
 * Writes the local organization's settings from the request inputs into the connector's self
 * profile and saves them. exec settles the data directory, taking the datadir input when none was
 * preset, calls updateInfo, turns any failure into an RSBException tagged SetSelf and always
 * pushes the item. updateInfo opens the self profile and copies each input into a named property
 * through setProperty, which skips null values. It also translates firewall and proxy scheme names
 * into numeric codes and ends with savePartner, which is not reached when an earlier step throws.
 */
package belvomex.as2profileops;

import PelvaLix.ConnectorListener;
import PelvaLix.Connector;
import PelvaLix.As2Util;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/*
 * Service: SetSelf
 */ 
public class SetSelf extends SelfOperationBase implements ConnectorListener, RSBOperation
{
	//Methods
    public SetSelf() {}
    
    /**
     * Declares the accepted inputs; headername# and headervalue# are repeated inputs paired by
     * index, and warning# is a repeated output.
     */
    public String info() 
    {
    	return  "<rsb:info desc='Sets configuration for the local organization'>" +
            	"<ns prefix='a2p' name='http://ns.vendor.example/ns?As2profileOps/v1/'/>" +
		        "<input name='datadir' source='tp_datadir' desc='Directory where the trading partner data is stored' default=''/>" +
    			"<input name='orgname' desc='The organization Name.(AS2 identifier)'/>" +
        		"<input name='email' desc='The Email Address' />" +
        		"<input name='sendurl' desc='The automated send url' />" +
    			"<input name='certpfx' desc='Path for personal certificate PFX file' />" +
    			"<input name='certpassword' desc='Personal Certificate password' />" +
    			"<input name='encryptioncertsubject' desc='The encryption cert subject' />" +
    			"<input name='publiccert' desc='The public certificate.' />" +
    			"<input name='asyncmdnurl' desc='URL where asynchronous MDNs should be posted' />" +
    			"<input name='recvurl' desc='The Receiving URL' />" +
    			"<input name='enablepublicprofile' desc='Enable public profile.' />" +
    			"<input name='publicprofilebanner' desc='The public welcome banner.' />" +
    			"<input name='smtpserver' desc='The SMTP server hostname or IP address.' />" +
    			"<input name='smtpuser' desc='The SMTP username.' />" +
    			"<input name='smtppassword' desc='The SMTP password.' />" +
    			"<input name='headername#' desc='The custom header name.' />" +
    			"<input name='headervalue#' desc='The custom header value.' />" +
    			"<input name='fwtype' desc='Firewall Type. none,tunnel,socks4,socks5,http' />" +
    			"<input name='fwhost' desc='Firewall host name' />" +
    			"<input name='fwport' desc='Firewall port' />" +
    			"<input name='fwuser' desc='Firewall user name' />" +
    			"<input name='fwpassword' desc='Firewall password' />" +
    			"<input name='isreliability' desc='Transfer reliability for as2 transofer' />" +
    			"<input name='allownonfipscompliantalgorithms' desc='Allows the application to use algorithms that are not FIPS compliant, such as MD5 and AES.' />" +
    			"<input name='extensionmap' desc='A set of name value pairs for content-types to match to a given extension (Ex: .ext=value,.ext=value,.ext=value).'  />" +
    			"<input name='receviedfilenameformat'  desc='Received file name format.'/>" +
    			//OFTP properties
    			"<input name='clientssidcode' desc='The client SSID code.'/>" +
    			"<input name='clientpassword' desc='The client password.'/>" +
    			"<input name='oftpserverport' desc='The port for incoming OFTP connections.'/>" +
    			"<input name='usesslincoming' desc='Require SSL for incoming connections.'/>" +
    			"<input name='sslservercert' desc='Path for ssl server certificate PFX file.'/>" +
    			"<input name='sslpubliccert' desc='Path for ssl server public certificate file.'/>" +
    			"<input name='sslcertpassword' desc='SSL Server Certificate password.'/>" +
    			"<input name='authchallengepfx' desc='Certificate used for the OFTP authentication challenge.'/>" +
    			"<input name='authchallengepfxpassword' desc='Authentication challenge certificate password.'/>" +
    			"<input name='authchallengepubliccert' desc='Authentication challenge public certificate.'/>" +
    			"<input name='signpfx' desc='OFTP data verification certificate.'/>" +
    			"<input name='signpfxpassword' desc='Data signing certificate password.'/>" +
    			"<input name='signpubliccert' desc='Data signing public certificate.'/>" +
    			"<input name='rolloverdecryptionpfx' desc='OFTP rollover decryption certificate.'/>" +
    			"<input name='rolloverdecryptionpfxpassword' desc='Rollover decryption certificate password.'/>" +
    			"<input name='rolloverdecryptionpubliccert' desc='Rollover decryption public certificate.'/>" +
    			"<input name='verifycerts' desc='Enable certificate verification.'/>" +
    			"<input name='certtslfile' desc='Certificate TSL file.' />" +
    			"<input name='useplatformsecurityapi' desc='Use platform security api.' />" +
    			//Output
	            "<output name='warning#' desc='Any warning messages during an update'  />" +
            "</rsb:info>";
    }
    
    public void exec(RSBContext context) throws RSBException
    {
    	try
    	{
        	// dataDir is an instance field; once it is set by setDataDir or an earlier call, it
        	// wins over the datadir input.
        	if (dataDir == null || dataDir.length() == 0)
        		dataDir = context.mapPath(context.getInput("datadir"));

        	updateInfo(dataDir, context);
    	}
    	catch (Exception e)
    	{
    		// ProfileHelper.createError gives the error the code a2p:SetSelf and uses the
    		// exception's message.
    		throw ProfileHelper.createError("SetSelf", As2Util.exceptionMessage(e));
    	}
    	finally 
    	{
    		// The item is pushed whether or not the update succeeded.
    		context.pushItem();
    	}
    }
    
    private void updateInfo(String dir, RSBContext context)
    	throws RSBException
    {
        // This object is the connector's listener, and all its callbacks do nothing.
        Connector connector = new Connector(this);
        connector.setDataDir(dir); 
        // Every property below is applied to the self profile opened here.
        connector.openPartner("self");

        String orgName = context.getInput("orgname");
        // Organization and Email change only for a non-empty input. The other properties are
        // written whenever the input is not null, so an empty string is stored as empty.
        if (!As2Util.isEmpty(orgName))
        	setProperty(connector, "Organization", orgName);
        
        String email = context.getInput("email");
        if (!As2Util.isEmpty(email))
        	setProperty(connector, "Email", email);
        
        setProperty(connector, "AutomatedSendUrl", context.getInput("sendurl"));
        setProperty(connector, "EncryptionCert", context.getInput("certpfx"));
        setProperty(connector, "EncryptionCertPassword", context.getInput("certpassword"));
        setProperty(connector, "EncryptionCertSubject", context.getInput("encryptioncertsubject"));
        setProperty(connector, "PublicCert", context.getInput("publiccert"));
        setProperty(connector, "AsyncMDNUrl", context.getInput("asyncmdnurl"));
        setProperty(connector, "ReceiveUrl", context.getInput("recvurl"));
        setProperty(connector, "EnablePublicProfile", context.getInput("enablepublicprofile"));
        setProperty(connector, "PublicProfileBanner", context.getInput("publicprofilebanner"));
        setProperty(connector, "SMTPServer", context.getInput("smtpserver"));
        setProperty(connector, "SMTPUser", context.getInput("smtpuser"));
        setProperty(connector, "SMTPPassword", context.getInput("smtppassword"));
        setProperty(connector, "IsReliability", context.getInput("isreliability"));

        //Get header list
        int inputCount = context.getInputCount("headername");
        // Indices run over the headername count, and the headervalue input with the same index
        // supplies the value.
        for (int i=0; i < inputCount; i++)
        {
        	// An input error for one index skips only that header.
        	try
        	{
        		String headerName = context.getInput("headername", i);
        		String headerValue = context.getInput("headervalue", i);
        		// Each header is stored as a property named Header_ plus the header name; an empty
        		// name is skipped.
        		if (!As2Util.isEmpty(headerName))
        			setProperty(connector, "Header_" + headerName, headerValue);
        	}
        	catch (RSBException ex) {}
    	}
        
        //Manage Firewall and Proxy Settings
        String fwType = context.getInput("fwtype");
        // Firewall and proxy properties are only touched when fwtype is given.
        if (!As2Util.isEmpty(fwType))
        {
                String firewallType = fwType.toLowerCase();
                // Names map to the codes none 0, tunnel 1, socks4 2, socks5 3 and http 4; for
                // example, SOCKS5 lowercases to socks5 and is stored as 3. Any other value is
                // stored lowercased as given.
                if ("none".equals(firewallType))
                    firewallType = "0";
                else if ("tunnel".equals(firewallType))
                    firewallType = "1";
                else if ("socks4".equals(firewallType))
                    firewallType = "2";
                else if ("socks5".equals(firewallType))
                    firewallType = "3";
                else if ("http".equals(firewallType))
                    firewallType = "4";
                setProperty(connector, "FirewallType",  firewallType);
                
                setProperty(connector, "FirewallHost", context.getInput("fwhost"));
                setProperty(connector, "FirewallPort", context.getInput("fwport"));
                setProperty(connector, "FirewallUser", context.getInput("fwuser"));
                setProperty(connector, "FirewallPassword", context.getInput("fwpassword"));
                
                String pxAuthScheme = context.getInput("pxauthscheme");
                // Proxy scheme names map to basic 0, digest 1, proprietary 2, none 3 and ntlm 4.
                // An empty value is passed on unchanged, so a null input writes nothing.
                if (!As2Util.isEmpty(pxAuthScheme))
                {
                    pxAuthScheme = pxAuthScheme.toLowerCase();
                    if ("basic".equals(pxAuthScheme))
                        pxAuthScheme = "0";
                    else if ("digest".equals(pxAuthScheme))
                        pxAuthScheme = "1";
                    else if ("proprietary".equals(pxAuthScheme))
                        pxAuthScheme = "2";
                    else if ("none".equals(pxAuthScheme))
                        pxAuthScheme = "3";
                    else if ("ntlm".equals(pxAuthScheme))
                        pxAuthScheme = "4";
                }
                setProperty(connector, "ProxyAuthScheme", pxAuthScheme);
        }
        // These properties and the OFTP properties below are written regardless of fwtype.
        setProperty(connector, "AllowNonFIPSCompliantAlgorithms", context.getInput("allownonfipscompliantalgorithms"));
        setProperty(connector, "UsePlatformSecurityAPI", context.getInput("useplatformsecurityapi"));
        setProperty(connector, "ExtensionMap", context.getInput("extensionmap"));
        setProperty(connector, "SignNERPCreator", context.getInput("signnerpcreator"));

        //OFTP properties
        setProperty(connector, "ClientSSIDCode", context.getInput("clientssidcode"));
        setProperty(connector, "ClientPassword", context.getInput("clientpassword"));
        setProperty(connector, "OFTPServerPort", context.getInput("oftpserverport"));
        setProperty(connector, "UseSSLIncoming", context.getInput("usesslincoming"));
        setProperty(connector, "SSLServerCert", context.getInput("sslservercert"));
        setProperty(connector, "SSLCertPassword", context.getInput("sslcertpassword"));
        // Only the SSL public certificate path is resolved against the data directory. A name that
        // does not exist as given but does exist under dir is stored as the combined path;
        // otherwise, or on any lookup error, the input is stored as is.
        setProperty(connector, "SSLPublicCert", ProfileHelper.resolveDataPath(dir, context.getInput("sslpubliccert")));
        setProperty(connector, "AuthChallengePFX", context.getInput("authchallengepfx"));
        setProperty(connector, "AuthChallengePFXPassword", context.getInput("authchallengepfxpassword"));
        setProperty(connector, "AuthChallengePublicCert", context.getInput("authchallengepubliccert"));
        setProperty(connector, "SignPFX", context.getInput("signpfx"));
        setProperty(connector, "SignPFXPassword", context.getInput("signpfxpassword"));
        setProperty(connector, "SignPublicCert", context.getInput("signpubliccert"));
        setProperty(connector, "ReceiptSignPFX", context.getInput("receiptsignpfx"));
        setProperty(connector, "ReceiptSignPFXPassword", context.getInput("receiptsignpfxpassword"));
        setProperty(connector, "ReceiptSignPublicCert", context.getInput("receiptsignpubliccert"));
        setProperty(connector, "RolloverDecryptionPFX", context.getInput("rolloverdecryptionpfx"));
        setProperty(connector, "RolloverDecryptionPFXPassword", context.getInput("rolloverdecryptionpfxpassword"));
        setProperty(connector, "RolloverDecryptionPublicCert", context.getInput("rolloverdecryptionpubliccert"));
        setProperty(connector, "VerifyCerts", context.getInput("verifycerts"));
        setProperty(connector, "CertTSLFile", context.getInput("certtslfile"));
        setProperty(connector, "ReceviedFileNameFormat", context.getInput("receviedfilenameformat"));
        
        //Commit changes to the Connector
        connector.savePartner("self");
    }
    
    @SuppressWarnings("unused")
	private void warning(RSBContext context, String message)
    	throws RSBException
    {
    		context.setOutput("warning#", message);
    }
    
    /**
     * A null value leaves the profile property untouched; any other value, even an empty one, is
     * written.
     */
    private void setProperty(Connector connector, String name, String value)
    {
        if (value == null)
            return;
        connector.setProperty(name, value);
    }

	/**
	 * Errors reported by the connector through the listener are ignored.
	 */
	public void fireError(int code, String message) 
	{
	}

	public void fireProperty(String name, String value) 
	{
	}
	
	/**
	 * Partner listings reported by the connector are ignored.
	 */
	public void firePartner(String partner, String url) 
	{
	}
	
	public void firePartnerDirectory(String partner, String[] dirs) 
	{
	}
}
