package belvomex.as2profileops;

import PelvaLix.Connector;
import PelvaLix.ConnectorListener;
import PelvaLix.As2Util;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Reads the profile stored under the user "self" in the data directory and writes each stored
 * property to a named output. The ConnectorListener callbacks only collect custom header
 * properties.
 */
public class GetSelf extends SelfOperationBase implements ConnectorListener, RSBOperation {

	public String info() {
		return ("<rsb:info desc='Gets configuration for the self.'>" +
					"<ns prefix='a2p' name='http://www.vendor.example/ns?As2profileOps/v1/'/>"+

					"<input name='datadir' source='tp_datadir' desc='Directory where the trading partner data is stored' default=''/>" +

					"<output name='orgname' desc='The organization Name.(AS2 identifier)' />" +
					"<output name='email' desc='The Email Address' />" +
					"<output name='sendurl' desc='The automated send url' />" +
					"<output name='certpfx' desc='Path for personal certificate PFX file' />" +
					"<output name='certpassword' desc='Personal Certificate password' />" +
					"<output name='encryptioncertsubject' desc='The encryption cert subject' />" +
					"<output name='publiccert' desc='The public certificate.' />" +
					"<output name='asyncmdnurl' desc='URL where asynchronous MDNs should be posted' />" +
					"<output name='recvurl' desc='The Receiving URL' />" +
				    "<output name='enablepublicprofile' desc='Enable public profile.' />" +
				    "<output name='publicprofilebanner' desc='The public welcome banner.' />" +
				    "<output name='smtpserver' desc='The SMTP server hostname or IP address.' />" +
				    "<output name='smtpuser' desc='The SMTP username.' />" +
				    "<output name='smtppassword' desc='The SMTP password.' />" +
				    "<output name='isreliability' desc='Transfer reliability for as2 transofer' />" +
				    "<output name='header_*' desc='The custom headers.' />" +


					"<output name='fwtype' desc='Firewall Type. none,tunnel,socks4,socks5,http' />" +
					"<output name='fwhost' desc='Firewall host name' />" +
					"<output name='fwport' desc='Firewall port' />" +
					"<output name='fwuser' desc='Firewall user name' />" +
					"<output name='fwpassword' desc='Firewall password' />" +


					"<output name='allownonfipscompliantalgorithms' desc='Allow non FIPS compliant algorithms.' />" +
					"<output name='extensionmap' desc='The extension map.'  />" +
					"<output name='clientssidcode' desc='The client SSID code.'/>" +
    				"<output name='clientpassword' desc='The client password.'/>" +
					"<output name='usesslincoming' desc='Require SSL for incoming connections.'/>" +
					"<output name='oftpserverport' desc='The port for incoming OFTP connections.'/>" +
					"<output name='sslservercert' desc='Path for ssl server certificate PFX file.'/>" +
					"<output name='sslcertpassword' desc='SSL Server Certificate password.'/>" +
					"<output name='sslcertpassword' desc='SSL Server Certificate password.'/>" +
					"<output name='authchallengepfx' desc='Certificate used for the OFTP authentication challenge.'/>" +
			    	"<output name='authchallengepfxpassword' desc='Authentication challenge certificate password.'/>" +
			    	"<output name='authchallengepubliccert' desc='Authentication challenge public certificate.'/>" +
			    	"<output name='signpfx' desc='OFTP data verification certificate.'/>" +
			    	"<output name='signpfxpassword' desc='Data signing certificate password.'/>" +
			    	"<output name='signpubliccert' desc='Data signing public certificate.'/>" +
			    	"<output name='receiptsignpfx' desc='OFTP receipt verification certificate.'/>" +
			    	"<output name='receiptsignpfxpassword' desc='Receipt signing certificate password.'/>" +
			    	"<output name='receiptsignpubliccert' desc='Receipt signing public certificate.'/>" +
			    	"<output name='rolloverdecryptionpfx' desc='OFTP rollover decryption certificate.'/>" +
			    	"<output name='rolloverdecryptionpfxpassword' desc='Rollover decryption certificate password.'/>" +
			    	"<output name='rolloverdecryptionpubliccert' desc='Rollover decryption public certificate.'/>" +
			    	"<output name='verifycerts' desc='Enable certificate verification.'/>" +
			    	"<output name='certtslfile' desc='Certificate TSL file.' />" +
					"<output name='useplatformsecurityapi' desc='Use platform security api.' />" +
 		    "</rsb:info>");
	}

	/**
	 * The data directory comes from setDataDir when one was set. Otherwise it is mapped from the
	 * "datadir" input.
	 */
	public void exec(RSBContext context) throws RSBException {

		try {
			// Both null and "" count as unset, so an empty value from setDataDir also falls back
			// to the input.
			if (dataDir == null || dataDir.length() == 0) {
				dataDir = context.mapPath(context.getInput("datadir"));
			}

			getInfo(dataDir, context);
		}	catch(Exception ex) {
			// Any failure while reading, not only a missing directory, ends up as this
			// data-directory error. The original exception text is dropped, and the resolved path
			// is put in place of {0}.
			throw ProfileHelper.createError("GetSelf",  As2Util.format("Unable to access application data directory! Please make sure the data directory({0}) exist for this application.", new String[] {dataDir}));
		} finally	{
			// This runs on success and on failure alike, so one item is pushed even when the error
			// above is thrown.
			context.pushItem();
		}
	}

	/**
	 * Properties that are missing are passed through as whatever getProperty returns. No defaults
	 * are applied here.
	 */
	private void getInfo(String dataDir, RSBContext context) throws RSBException {
		Connector cust = new Connector(this);
		cust.setDataDir(dataDir);
		// Selects the self profile rather than a trading partner under the same host directory.
		cust.openPartner("self");
		context.setOutput("orgname", cust.getProperty("Organization"));
		context.setOutput("email", cust.getProperty("Email"));
		context.setOutput("datadir", dataDir);
		context.setOutput("sendurl", cust.getProperty("AutomatedSendUrl"));
		// Certificate and file properties go through resolveDataPath with the data directory.
		// Passwords and plain settings are output as stored.
		context.setOutput("certpfx", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("EncryptionCert")));
		context.setOutput("certpassword", cust.getProperty("EncryptionCertPassword"));
		context.setOutput("encryptioncertsubject", cust.getProperty("EncryptionCertSubject"));
		context.setOutput("publiccert", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("PublicCert")));
		context.setOutput("asyncmdnurl", cust.getProperty("AsyncMDNUrl"));
		context.setOutput("recvurl", cust.getProperty("ReceiveUrl"));
		context.setOutput("enablepublicprofile", cust.getProperty("EnablePublicProfile"));
		context.setOutput("publicprofilebanner", cust.getProperty("PublicProfileBanner"));
		context.setOutput("smtpserver", cust.getProperty("SMTPServer"));
		context.setOutput("smtpuser", cust.getProperty("SMTPUser"));
		context.setOutput("smtppassword", cust.getProperty("SMTPPassword"));

		context.setOutput("isreliability", cust.getProperty("IsReliability"));

		// fireProperty writes into this table. It is replaced on every call, so headers from an
		// earlier run never carry over.
		headers = new Hashtable();
		cust.notifyListener();
		int i = 0;
		// Hashtable enumeration order is unspecified, so the index given to each header can differ
		// between runs.
		for(Enumeration e = headers.keys();e.hasMoreElements();) {
			String key = (String)e.nextElement();
			String value = (String)headers.get(key);
			// Each header is output under the same index i for its name and its value. replace
			// removes every "Header_" occurrence, not only the leading one.
			context.setOutput("headername", key.replace("Header_", ""), i);
			context.setOutput("headervalue", value, i);
			i++;
		}

		// Stored codes 0 to 4 become the names listed in the fwtype output description. Any other
		// value, including null, is output unchanged.
		String fwtype = cust.getProperty("FirewallType");
		if ("0".equals(fwtype)) {
			fwtype = "none";
		} else if ("1".equals(fwtype)) {
			fwtype = "tunnel";
		} else if ("2".equals(fwtype)) {
			fwtype = "socks4";
		} else if ("3".equals(fwtype)) {
			fwtype = "socks5";
		} else if ("4".equals(fwtype)) {
			fwtype = "http";
		}

		context.setOutput("fwtype", fwtype);
		context.setOutput("fwhost", cust.getProperty("FirewallHost"));
		context.setOutput("fwport", cust.getProperty("FirewallPort"));
		context.setOutput("fwuser", cust.getProperty("FirewallUser"));
		context.setOutput("fwpassword", cust.getProperty("FirewallPassword"));

		// Stored codes 0 to 4 become scheme names. Any other value, including null, is passed
		// through unchanged.
		String pxauthscheme = cust.getProperty("ProxyAuthScheme");
		if ("0".equals(pxauthscheme)) {
			pxauthscheme = "basic";
		} else if ("1".equals(pxauthscheme)) {
			pxauthscheme = "digest";
		} else if ("2".equals(pxauthscheme)) {
			pxauthscheme = "proprietary";
		} else if ("3".equals(pxauthscheme)) {
			pxauthscheme = "none";
		} else if ("4".equals(pxauthscheme)) {
			pxauthscheme = "ntlm";
		}

		context.setOutput("pxauthscheme", pxauthscheme);
		context.setOutput("allownonfipscompliantalgorithms", cust.getProperty("AllowNonFIPSCompliantAlgorithms"));
		context.setOutput("useplatformsecurityapi", cust.getProperty("UsePlatformSecurityAPI"));
		context.setOutput("extensionmap", cust.getProperty("ExtensionMap"));
		context.setOutput("signnerpcreator", cust.getProperty("SignNERPCreator"));
		context.setOutput("clientssidcode", cust.getProperty("ClientSSIDCode"));
		context.setOutput("clientpassword", cust.getProperty("ClientPassword"));
		context.setOutput("oftpserverport", cust.getProperty("OFTPServerPort"));
		context.setOutput("usesslincoming", cust.getProperty("UseSSLIncoming"));
		context.setOutput("sslservercert", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("SSLServerCert")));
		context.setOutput("sslcertpassword", cust.getProperty("SSLCertPassword"));
		context.setOutput("sslpubliccert", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("SSLPublicCert")));
		context.setOutput("authchallengepfx", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("AuthChallengePFX")));
		context.setOutput("authchallengepfxpassword", cust.getProperty("AuthChallengePFXPassword"));
		context.setOutput("authchallengepubliccert", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("AuthChallengePublicCert")));
		context.setOutput("signpfx", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("SignPFX")));
		context.setOutput("signpfxpassword", cust.getProperty("SignPFXPassword"));
		context.setOutput("signpubliccert", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("SignPublicCert")));
		context.setOutput("receiptsignpfx", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("ReceiptSignPFX")));
		context.setOutput("receiptsignpfxpassword", cust.getProperty("ReceiptSignPFXPassword"));
		context.setOutput("receiptsignpubliccert", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("ReceiptSignPublicCert")));
		context.setOutput("rolloverdecryptionpfx", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("RolloverDecryptionPFX")));
		context.setOutput("rolloverdecryptionpfxpassword", cust.getProperty("RolloverDecryptionPFXPassword"));
		context.setOutput("rolloverdecryptionpubliccert", ProfileHelper.resolveDataPath(dataDir,cust.getProperty("RolloverDecryptionPublicCert")));
		context.setOutput("verifycerts", cust.getProperty("VerifyCerts"));
		context.setOutput("certtslfile", cust.getProperty("CertTSLFile"));
		context.setOutput("systemlogpath", cust.getProperty("SystemLogPath"));
		context.setOutput("enablelogging", cust.getProperty("EnableLogging"));
		context.setOutput("receviedfilenameformat", cust.getProperty("ReceviedFileNameFormat"));
	}

	//ConnectorListener
	public void fireError(int code, String description) {
	}

	public void firePartner(String partner, String parent) {
	}

	public void firePartnerDirectory(String directory, String[] entries) {
	}

	/**
	 * Only keys starting with "Header_" are kept, and the full key is stored. The prefix is
	 * stripped only when the header is output.
	 */
	public void fireProperty(String key, String value) {
		if (key.startsWith("Header_")) {
			headers.put(key, value);
		}
	}

	/**
	 * This stays null until getInfo assigns it.
	 */
	private Hashtable headers;
}
