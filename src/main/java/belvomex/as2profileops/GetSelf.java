/*
 * Builds the output for the self profile in a script operation. exec settles the data directory,
 * then getInfo opens a Connector on it and copies the stored values to outputs. exec pushes one
 * item whether or not the read worked. getInfo resets the headers table, asks the connector to
 * notify its listener, and turns the Header_ entries that fireProperty gathered into indexed
 * headername/headervalue outputs. Numeric firewall and proxy-auth codes are turned into names, and
 * certificate file properties pass through ProfileHelper.resolveDataPath with the data directory.
 */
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
 * Reads the profile stored under the name "self" in the data directory and writes each stored
 * property to a named output. The ConnectorListener callbacks only collect custom header
 * properties.
 */
public class GetSelf extends SelfOperationBase implements ConnectorListener, RSBOperation {

	/**
	 * Returns the operation's metadata as one fixed markup string: the datadir input, which is
	 * filled from tp_datadir and empty by default, and the outputs it documents. It reads no
	 * instance state.
	 */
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
	 * A dataDir already set on this object is kept; only a null or empty one is replaced by the
	 * mapped datadir input.
	 */
	public void exec(RSBContext context) throws RSBException {

		try {
			if (dataDir == null || dataDir.length() == 0) {
				dataDir = context.mapPath(context.getInput("datadir"));
			}

			getInfo(dataDir, context);
		}	catch(Exception ex) {
			// Any exception from mapping the path or reading the profile, not only a missing
			// directory, is reported as this data-directory error, with dataDir filled into the
			// message.
			throw ProfileHelper.createError("GetSelf",  As2Util.format("Unable to access application data directory! Please make sure the data directory({0}) exist for this application.", new String[] {dataDir}));
		} finally	{
			// Runs on success and on failure alike, so an item is pushed even when the error above
			// is thrown.
			context.pushItem();
		}
	}

	/**
	 * Every value comes from one Connector opened on the self profile, so all getProperty calls
	 * must follow openPartner. The datadir output echoes the directory actually used.
	 */
	private void getInfo(String dataDir, RSBContext context) throws RSBException {
		Connector connector = new Connector(this);
		connector.setDataDir(dataDir);
		// Selects the self profile rather than a trading partner under the same data directory.
		connector.openPartner("self");
		context.setOutput("orgname", connector.getProperty("Organization"));
		context.setOutput("email", connector.getProperty("Email"));
		context.setOutput("datadir", dataDir);
		context.setOutput("sendurl", connector.getProperty("AutomatedSendUrl"));
		// Certificate and key file entries go through resolveDataPath with dataDir; passwords and
		// the subject are passed on exactly as stored.
		context.setOutput("certpfx", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("EncryptionCert")));
		context.setOutput("certpassword", connector.getProperty("EncryptionCertPassword"));
		context.setOutput("encryptioncertsubject", connector.getProperty("EncryptionCertSubject"));
		context.setOutput("publiccert", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("PublicCert")));
		context.setOutput("asyncmdnurl", connector.getProperty("AsyncMDNUrl"));
		context.setOutput("recvurl", connector.getProperty("ReceiveUrl"));
		context.setOutput("enablepublicprofile", connector.getProperty("EnablePublicProfile"));
		context.setOutput("publicprofilebanner", connector.getProperty("PublicProfileBanner"));
		context.setOutput("smtpserver", connector.getProperty("SMTPServer"));
		context.setOutput("smtpuser", connector.getProperty("SMTPUser"));
		context.setOutput("smtppassword", connector.getProperty("SMTPPassword"));

		context.setOutput("isreliability", connector.getProperty("IsReliability"));

		// A fresh table is needed before notifyListener, because fireProperty writes into headers
		// and the field is null until here. It also keeps headers from an earlier call out of this
		// one.
		headers = new Hashtable();
		// Any fireProperty callback raised during this call adds its Header_ entries to headers.
		connector.notifyListener();
		int i = 0;
		// Hashtable enumeration order is unspecified, so header indexes follow no fixed order, but
		// a name and its value always share index i. If no headers were collected, no header
		// outputs are set.
		for(Enumeration e = headers.keys();e.hasMoreElements();) {
			String key = (String)e.nextElement();
			String value = (String)headers.get(key);
			// replace removes every occurrence of Header_, not only the leading one, so
			// Header_X-Trace becomes X-Trace.
			context.setOutput("headername", key.replace("Header_", ""), i);
			context.setOutput("headervalue", value, i);
			i++;
		}

		// Maps stored codes 0 to 4 onto none, tunnel, socks4, socks5 and http. Any other value,
		// including null, is output unchanged: "3" becomes socks5 and "7" stays "7".
		String fwtype = connector.getProperty("FirewallType");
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
		context.setOutput("fwhost", connector.getProperty("FirewallHost"));
		context.setOutput("fwport", connector.getProperty("FirewallPort"));
		context.setOutput("fwuser", connector.getProperty("FirewallUser"));
		context.setOutput("fwpassword", connector.getProperty("FirewallPassword"));

		// Same pattern for proxy authentication: 0 basic, 1 digest, 2 proprietary, 3 none, 4 ntlm,
		// and anything else passed through. Note that none is code 3 here but code 0 for the
		// firewall type.
		String pxauthscheme = connector.getProperty("ProxyAuthScheme");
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
		// The remaining properties are copied straight across, with the certificate file entries
		// again resolved against dataDir.
		context.setOutput("allownonfipscompliantalgorithms", connector.getProperty("AllowNonFIPSCompliantAlgorithms"));
		context.setOutput("useplatformsecurityapi", connector.getProperty("UsePlatformSecurityAPI"));
		context.setOutput("extensionmap", connector.getProperty("ExtensionMap"));
		context.setOutput("signnerpcreator", connector.getProperty("SignNERPCreator"));
		context.setOutput("clientssidcode", connector.getProperty("ClientSSIDCode"));
		context.setOutput("clientpassword", connector.getProperty("ClientPassword"));
		context.setOutput("oftpserverport", connector.getProperty("OFTPServerPort"));
		context.setOutput("usesslincoming", connector.getProperty("UseSSLIncoming"));
		context.setOutput("sslservercert", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("SSLServerCert")));
		context.setOutput("sslcertpassword", connector.getProperty("SSLCertPassword"));
		context.setOutput("sslpubliccert", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("SSLPublicCert")));
		context.setOutput("authchallengepfx", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("AuthChallengePFX")));
		context.setOutput("authchallengepfxpassword", connector.getProperty("AuthChallengePFXPassword"));
		context.setOutput("authchallengepubliccert", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("AuthChallengePublicCert")));
		context.setOutput("signpfx", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("SignPFX")));
		context.setOutput("signpfxpassword", connector.getProperty("SignPFXPassword"));
		context.setOutput("signpubliccert", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("SignPublicCert")));
		context.setOutput("receiptsignpfx", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("ReceiptSignPFX")));
		context.setOutput("receiptsignpfxpassword", connector.getProperty("ReceiptSignPFXPassword"));
		context.setOutput("receiptsignpubliccert", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("ReceiptSignPublicCert")));
		context.setOutput("rolloverdecryptionpfx", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("RolloverDecryptionPFX")));
		context.setOutput("rolloverdecryptionpfxpassword", connector.getProperty("RolloverDecryptionPFXPassword"));
		context.setOutput("rolloverdecryptionpubliccert", ProfileHelper.resolveDataPath(dataDir,connector.getProperty("RolloverDecryptionPublicCert")));
		context.setOutput("verifycerts", connector.getProperty("VerifyCerts"));
		context.setOutput("certtslfile", connector.getProperty("CertTSLFile"));
		context.setOutput("systemlogpath", connector.getProperty("SystemLogPath"));
		context.setOutput("enablelogging", connector.getProperty("EnableLogging"));
		context.setOutput("receviedfilenameformat", connector.getProperty("ReceviedFileNameFormat"));
	}

	//ConnectorListener
	public void fireError(int code, String description) {
	}

	/**
	 * The partner, directory and error callbacks do nothing, so only fireProperty affects the
	 * output.
	 */
	public void firePartner(String partner, String url) {
	}

	public void firePartnerDirectory(String partner, String[] dirs) {
	}

	/**
	 * Keeps only keys starting with Header_, storing the full key so that getInfo strips the
	 * prefix later; a repeated key keeps its last value. Requires headers to be assigned first,
	 * which getInfo does before notifyListener.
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
