/*
 * Updates or creates a trading partner profile from named inputs, storing it on a connector and,
 * when a database connection string is given, in partners and properties tables. exec reads the
 * data directory, connection string and existing name, and opens the existing partner on a
 * Connector. It then dispatches by partner type: AS2 goes to updateAs2Partner, while FTP, SFTP and
 * OFTP first set their own properties and then go through updateFtpCommon. Every property passes
 * through setProperty, which sets it on the connector and appends a SELECT row to the shared
 * propertySql, so a single insert later stores them all. Problems inside the update methods are
 * reported as warning# outputs rather than thrown, and exec pushes an output item whether or not
 * the update succeeds.
 */
package belvomex.as2profileops;

import PelvaLix.Connector;
import PelvaLix.As2Util;
import PelvaLix.DatabaseQueries;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * Keeps per-run state in fields so the update methods and setProperty can share it without passing
 * it around: the accumulated property rows, the connection string, the target name and the listed
 * tables.
 */
public class SetPartner extends PartnerOperationBase implements RSBOperation {

	/**
	 * Grows by one SELECT row for each non-null property across every setProperty call on this
	 * instance; the update methods place it right after an INSERT column list, so once it is
	 * non-empty it must begin with SELECT.
	 */
	StringBuffer propertySql = new StringBuffer();
	/**
	 * Set by exec from the conn input; when it is null or empty, tables stays empty and none of
	 * the update methods runs a query with it.
	 */
	String connString = null;
	/**
	 * Target name taken from neworgname and trimmed; every row built by setProperty and the
	 * partners row carry it.
	 */
	String orgName = null;
	/**
	 * Starts as an empty array so the table-counting loops see zero tables when no connection
	 * string is supplied.
	 */
	RSBItem[] tables = new RSBItem[0];
	
	/*
	 * (non-Javadoc)
	 * @see belvomex.RSBOperation#info()
	 * Returns metadata describing the operation's interface. 
	 */
	public String info() {
		// Describes the operation's inputs and outputs as one XML string; the declared input names
		// are the keys exec and the update methods pass to context.getInput, and orgname and
		// warning# are the outputs this class sets.
		return
		"<rsb:info desc='Sets the configuration information for a trading partner'>" +
		  "<ns prefix='a2p' name='http://www.ns-vendor.example/ns?As2profileOps/v1/'/>" +
		  "<input name='datadir' source='tp_datadir' desc='Directory where the trading partner data is stored' default=''/>" +
		  "<input name='conn' desc='The connection string or database URL' />" + 
			"<input name='orgname' desc='The organization Name.'/>" +
			"<input name='neworgname' desc='The new organization Name.'/>" +
			"<input name='friendlyname' desc='The friendly name'/>" +
			"<input name='as2identifier' desc='The as2 identifier, if different from the organization name.'/>" +
			"<input name='type' desc='Partner type' values='AS2,FTP,SFTP,OFTP'/>" +
			"<input name='url' desc='Partner URL'/>" +
			"<input name='signoutgoing' desc='If true, outgoing messages are signed'/>" +
			"<input name='encryptoutgoing' desc='If true, outgoing messages are encrypted'/>" +
			"<input name='signincoming' desc='If true, incoming messages must be signed'/>" +
			"<input name='encryptincoming' desc='If true, incoming messages must be encrypted'/>" +
			"<input name='compressoutgoing' desc='If true, outgoing messages are compressed'/>" +
			"<input name='connectiontimeout' desc='Connection Timeout in seconds'/>" +
			"<input name='forcefipscompliance' desc='If true, force FIPS compliance'/>" +
			"<input name='supportrestart' desc='If true, the partner will support the restart feature of AS2.'/>" +
			"<input name='supportchunkedencoding' desc='If true, the partner will support the chunked tranfer encoding feature of AS2.'/>" +
			"<input name='logchunkedrequest' desc='If true, the partner will log the chunked tranfer request of AS2.'/>" +
			"<input name='safeinterval' desc='The safe interval for sending or uploading, in seconds'/>" +
			"<input name='requestmdn' desc='If true, request an MDN receipt'/>" +
			"<input name='reqmdnsigned' desc='Should MDNs be signed or unsigned?'/>" +
			"<input name='reqmdnsync' desc='Should MDNs be synchronous or asynchronous?'/>" +
			"<input name='encryptcert' desc='Encryption certificate'/>" +
			"<input name='signcert' desc='Signing certificate'/>" +
			"<input name='sslacceptcert' desc='The SSL certificate accept mode. Supported values are * (Accepts all certificates), TRUSTED (Accepts certificates trusted by the server machine), [Certificate Filename] and [Certificate Base64 Encoded String].' />" +
			"<input name='sslclientcertfile' desc='Path to PFX file containing the certificate'/>" +
			"<input name='sslclientcertpwd' desc='Password for client cert'/>" +
			"<input name='sslclientcertsubject' desc='Subject for client cert'/>" +
			"<input name='usehttpauth' desc='If true, use HTTP authentication'/>" +
			"<input name='httpauthtype' desc='HTTP authentication type (basic, digest)'/>" +
			"<input name='httpauthuser' desc='HTTP authentication user name'/>" +
			"<input name='httpauthpwd' desc='HTTP authentication password'/>" +
			"<input name='automationenabled' desc='If true, enable automation'/>" +
			"<input name='retryinterval' desc='The retry interval, in minutes'/>" +
			"<input name='maxattempts' desc='Maximum number of retries'/>" +
			"<input name='sendmailonautomationerror' desc='If true, send an email to administration if an error is encountered during automation'/>" +
			"<input name='localas2identifier' desc='Local as2 identifier'/>" +
			"<input name='alternatecert' desc='Alternate cert'/>" +
			"<input name='alternatecertsubject' desc='Alternate cert subject'/>" +
			"<input name='alternatecertpassword' desc='Alternate cert password'/>" +
			//Extra command info
			"<input name='cmdbeforesend' desc='Command to execute before send'/>" +
			"<input name='cmdbeforesendargs' desc='Arguments to before-send command'/>" +
			//Extra command info
			"<input name='cmdaftersend' desc='Command to execute after send'/>" +
			"<input name='cmdaftersendargs' desc='Arguments to after-send command'/>" +
			//Extra command info
			"<input name='cmdaftersendfailure' desc='Command to execute after send failure'/>" +
			"<input name='cmdaftersendfailureargs' desc='Arguments to after-send failure command'/>" +
			//Extra command info
			"<input name='cmdafterrecv' desc='Command to execute after receive'/>" +
			"<input name='cmdafterrecvargs' desc='Arguments to after-receive command'/>" +
			//Extra command info
			"<input name='cmdafterrecvfailure' desc='Command to execute after receive failure'/>" +
			"<input name='cmdafterrecvfailureargs' desc='Arguments to after-receive failure command'/>" +
			//Directories
			"<input name='dirincoming' desc='The directory for incoming files.'/>" +
			"<input name='diroutgoing' desc='The directory for outgoing files.'/>" +
			"<input name='dirsent' desc='The directory for sent files.'/>" +
			"<input name='dirdecodetemp' desc='The directory for temp decode incoming files.'/>" +
			"<input name='direncodetemp' desc='The directory for temp encode outgoing files.'/>" +
			//ftp
			"<input name='ftpremotehost' desc='FTP remote host name'/>" +
			"<input name='ftpport' desc='FTP remote Port'/>" +
			"<input name='ftpuser' desc='FTP user name'/>" +
			"<input name='ftppassword' desc='FTP password'/>" +
			"<input name='ftpuploadfiles' desc='If true, upload files from the outgoing dir to the remote server'/>" +
			"<input name='ftpuploaddir' desc='Folder where files in the outgoing dir should be uploaded'/>" +
			"<input name='ftpoverwritelocal' desc='If true, overwrite local files'/>" +
			"<input name='ftpdownloadfiles' desc='If true, download files from the remote server to the incoming directory'/>" +
			"<input name='ftpdownloaddir' desc='Path to the download folder on the remote server'/>" +
			"<input name='ftpdownloadfilemask' desc='File mask for downloaded files from the remote server.'/>" +
			"<input name='ftpdeldownloaded' desc='If true, delete downloaded files'/>" +
			"<input name='ftppollinginterval' desc='FTP Polling interval (minutes)'/>" +
			"<input name='lastpoll' desc='FTP last poll'/>" +
			"<input name='ftpssltype' desc='Type of SSL to use for FTP connections'/>" +
			"<input name='ftpsslservercert' desc='FTP SSL Server Certificate'/>" +
			//sftp
			"<input name='authmode' desc='SFTP Authentication Mode'/>" +
			"<input name='sshclientcert' desc='SFTP ssh client private key file. (PEM format)'/>" +
			"<input name='sshclientcertpassword' desc='Password of SFTP ssh client private key file'/>" +
			"<input name='serverhostkey' desc='Public key of the SFTP server which are connecting to.'/>" +
			//OFTP Profile
			"<input name='alternatessidcode'   desc='The identification code of the client. ' />" +
			"<input name='alternatesfidcode'   desc='SFID code. (usually the same as the SSID code)' />" +
			"<input name='alternatepassword'   desc='The password assigned to the client in the bilateral agreement.' />" +
			"<input name='serverssidcode'      desc='The identification code of the server.' />" +
			"<input name='serversfidcode'      desc='SFID code. (usually the same as the SSID code)' />" +
			"<input name='serverpassword'      desc='The password assigned to the server in the bilateral agreement.' />" +
			"<input name='oftpversion'         desc='Specify which version of the oftp protocol the component is using. (Ver1.2 is 0, Ver 1.3 is 1, Ver 1.4 is 2, Ver 2.0 is 3)' default='3' />" +
			"<input name='usessl'              desc='Use this property to determine whether the bean uses SSL to connect with the RemoteHost. This property is only valid when using version 2.0 of the protocol.'/>" +
			"<input name='secureauthentication' desc='If true, the bean will perform secure authentication when connecting to the server. This property is only valid when using version 2.0 of the protocol.'/>" +
			"<input name='signedreceipt'       desc='Whether or not to require signed receipts.'/>" +
			"<input name='virtualfileformat'   desc='The structure of the outgoing file.'/>" +
			"<input name='serverdownloadfiles' desc='If true, incoming requests can download files.' />" +
			"<input name='serveruploadfiles'   desc='If true, incoming requests will attempt to upload files.' />" +
			"<input name='syncdownloadmodel'   desc='The model download sync processing.'/>" +
			"<input name='syncuploadmodel'     desc='The model upload sync processing.'/>" +
			"<input name='authchallengecert' desc='Certificate used for the OFTP authentication challenge.'/>" +
			"<input name='signcert' desc='OFTP data verification certificate.'/>" +
			"<input name='receiptsigncert' desc='OFTP receipt verification certificate.'/>" +
			"<input name='rollovercert' desc='OFTP rollover certificate.'/>" +
			"<input name='routingpartner'      desc='The partner via routing gateway.' />" +
			"<input name='maxrecordsize'       desc='Length in octets of the longest logical record which may be transferred.' />" +
			"<input name='filedescription'     desc='The description of virtual file.'/>" +
			
			"<output name='orgname' desc='The organization Name.' />" +
		    "<output name='warning#' desc='Any warning messages during an update'  />" +
		  "</rsb:info>";
	}

	/*
	 * (non-Javadoc)
	 * @see belvomex.RSBOperation#exec(belvomex.RSBContext)
	 * Executes the operation. 
	 */
	public void exec(RSBContext context) throws RSBException {
		// Reads the data directory from the input only when none is set, and maps the value to a
		// path before handing it to the connector as its data directory.
		try {
			if (dataDir == null || dataDir.length() == 0)
				dataDir = context.mapPath(context.getInput("datadir"));

			// A new Connector is made on each exec call; every property set later goes onto this
			// instance, and an update method calls savePartner on it only when its database step
			// succeeded or was skipped.
			Connector connector = new Connector();
			connector.setDataDir(dataDir);
			
			// Stored in the field so the update methods can reuse it for the duplicate check and
			// the writes without taking it as a parameter.
			connString = context.getInput("conn");
			// Tables are listed only when a connection string is supplied. Without one,
			// tables stays empty and the partner is updated through the connector alone.
			if (!As2Util.isNullOrEmpty(connString)) {
				// Each update method scans these items by their name attribute; only the partners
				// and properties entries affect what it does.
				tables = DatabaseQueries.listTables(context, connString, 1);
			}

			// The existing organization name opens that partner on the connector.
			// Whether it is empty also decides whether the update counts as adding a new partner.
			String existingOrgName = context.getInput("orgname");
			// The trimmed value is used only for openPartner; the update methods read orgname from
			// the context again for their new-partner test, and trim it again for the rollback
			// comparison.
			if (existingOrgName != null)
				existingOrgName = existingOrgName.trim();
			if (!As2Util.isNullOrEmpty(existingOrgName))
				connector.openPartner(existingOrgName);

			// The inner try makes sure the finally pushes an item even when an update throws or
			// the type is unknown; the outer catch then rewraps that error.
			try {
				// neworgname is read into the field before any update method runs, because
				// setProperty uses the field in every row it builds.
				this.orgName  = context.getInput("neworgname");
				// neworgname may be absent; orgName then stays null and both update paths stop at
				// their first check with a warning.
				if (this.orgName != null)
					this.orgName = this.orgName.trim();

				// Example: with no type input, valueOrDefault falls back to AS2 and the AS2 path
				// runs, but PartnerType reads the raw input, which is null, so setProperty stores
				// no PartnerType row.
				String pType = As2Util.valueOrDefault(context.getInput("type"), "AS2");
				// The comparison goes through toUpperCase, so "sftp" selects the SFTP branch; AS2
				// is the only type that does not reach updateFtpCommon.
				if ("AS2".equals(pType.toUpperCase())) {
					updateAs2Partner(connector, context, dataDir);
				} else if ("FTP".equals(pType.toUpperCase()) || "SFTP".equals(pType.toUpperCase()) || "OFTP".equals(pType.toUpperCase())) {
					// The protocol-specific properties are set first and the shared FTP-family
					// properties after them. Both sets land in the same propertySql, so one insert
					// in updateFtpCommon writes them all.
					if ("FTP".equals(pType.toUpperCase()))
						updateFtpPartner(connector, context, dataDir);
					else if ("SFTP".equals(pType.toUpperCase()))
						updateSftpPartner(connector, context, dataDir);
					else if ("OFTP".equals(pType.toUpperCase())) {
						updateOftpPartner(connector, context, dataDir);
					}
					// updateFtpCommon is where the name check, the host check and the database
					// write happen for FTP, SFTP and OFTP partners. The calls before it only set
					// properties.
					updateFtpCommon(connector, context, dataDir);
				} else
					throw ProfileHelper.createError("SetPartner", "Unknown partner type.");
			}
			finally {
				// Runs after a save, a warning or a thrown error alike, so the caller receives an
				// item carrying whatever orgname or warning# outputs were set before it.
				context.pushItem();
			}
		}
		catch (Exception ex) {
			// Any exception from exec, including the Unknown partner type error thrown inside, is
			// reduced to its message and rethrown as a SetPartner error.
			throw ProfileHelper.createError("SetPartner", As2Util.getErrorMessage(ex));
		}
	}
	
	/**
	 * Checks the AS2 target name, sets every AS2 property that was supplied, writes the partners
	 * and properties rows when both tables exist, then saves through the connector. Any exception
	 * along the way becomes a warning, so this method returns normally to exec.
	 */
	private void updateAs2Partner(Connector connector, RSBContext context, String dataDir) 
	throws RSBException {
		try {
			// Counts listed tables named partners or properties, in any letter case; for example
			// Partners, PROPERTIES and logs give 2, which enables the database steps. With no
			// connection string the count is 0.
			int tableCount = 0;
			for (int i = 0; i < tables.length; i++) {
				String name = tables[i].getAttr("name").toLowerCase();
				if (name.equals("partners") || name.equals("properties"))
					tableCount++;
			}
	
			// An empty target name stops the update before any property is set, so neither the
			// connector nor the database changes.
			if (As2Util.isNullOrEmpty(orgName)) {
				warning(context, "The AS2 Identifier must be set"); 
				return;
			}
			else if (As2Util.isNullOrEmpty(context.getInput("orgname")) && tableCount == 2) {
				// Only a new partner, one with no orgname input, is checked for an existing row.
				// Single quotes are doubled, so the name x'y is queried as 'x''y'. Exactly one
				// returned row counts as the name being taken.
				if (DatabaseQueries.runQuery(context, connString, "SELECT * FROM partners WHERE name='" + 
						orgName.replace("'", "''") + "'", 1).length == 1) {
					warning(context, "The AS2 Identifier " + orgName + " already exists, please try other name.");
					return;
				}
			}

			//partner properties
			setProperty(connector, "Organization", orgName);
			
			// An input that was not supplied gives null and setProperty skips it, so only supplied
			// values reach the connector and become rows.
			setProperty(connector, "FriendlyName", context.getInput("friendlyname"));
			setProperty(connector, "AS2Identifier", context.getInput("as2identifier"));
			setProperty(connector, "PartnerType", context.getInput("type"));
			setProperty(connector, "Url", context.getInput("url"));
			setProperty(connector, "OptionSign", context.getInput("signoutgoing"));
			setProperty(connector, "OptionEncrypt", context.getInput("encryptoutgoing"));
			setProperty(connector, "RequireSign", context.getInput("signincoming"));
			setProperty(connector, "RequireEncrypt", context.getInput("encryptincoming"));
			setProperty(connector, "OptionCompress", context.getInput("compressoutgoing"));
			setProperty(connector, "ConnectionTimeout", context.getInput("connectiontimeout"));
			setProperty(connector, "ForceFIPSCompliance", context.getInput("forcefipscompliance"));
			setProperty(connector, "SupportRestart", context.getInput("supportrestart"));
			setProperty(connector, "SupportChunkedEncoding", context.getInput("supportchunkedencoding"));
			setProperty(connector, "LogChunkedRequest", context.getInput("logchunkedrequest"));
			setProperty(connector, "RequestMDN", context.getInput("requestmdn"));
			setProperty(connector, "RequestMDNSigned", context.getInput("reqmdnsigned"));
			setProperty(connector, "RequestMDNSynchronous", context.getInput("reqmdnsync"));
			setProperty(connector, "EncryptionCert", context.getInput("encryptcert"));
			setProperty(connector, "SigningCert", context.getInput("signcert"));
			setProperty(connector, "SSLCert", context.getInput("sslacceptcert"));
			setProperty(connector, "SSLClientCert", context.getInput("sslclientcertfile"));
			setProperty(connector, "SSLClientCertPassword", context.getInput("sslclientcertpwd"));
			setProperty(connector, "SSLClientCertSubject", context.getInput("sslclientcertsubject"));
			setProperty(connector, "HTTPAuth", context.getInput("usehttpauth"));
			setProperty(connector, "AuthScheme", context.getInput("httpauthtype"));
			setProperty(connector, "HTTPUser", context.getInput("httpauthuser"));
			setProperty(connector, "HTTPPassword", context.getInput("httpauthpwd"));
			setProperty(connector, "SafeInterval", context.getInput("safeinterval"));
	
			//automation config
			setProperty(connector, "AutomateSend", context.getInput("automationenabled"));
			setProperty(connector, "RetryInterval", context.getInput("retryinterval"));
			setProperty(connector, "MaxAttempts", context.getInput("maxattempts"));
			setProperty(connector, "EmailOnFail", context.getInput("sendmailonautomationerror"));
	
			//certificates
			setProperty(connector, "LocalAS2Identifier", context.getInput("localas2identifier"));
			setProperty(connector, "AlternateCert", context.getInput("alternatecert"));
			setProperty(connector, "AlternateCertPassword", context.getInput("alternatecertpassword"));
			setProperty(connector, "AlternateCertSubject", context.getInput("alternatecertsubject"));
	
			//extra command info
			setProperty(connector, "BeforeSend", context.getInput("cmdbeforesend"));
			setProperty(connector, "BeforeSendArgs", context.getInput("cmdbeforesendargs"));
			setProperty(connector, "AfterSend", context.getInput("cmdaftersend"));
			setProperty(connector, "AfterSendArgs", context.getInput("cmdaftersendargs"));
			setProperty(connector, "AfterSendFailure", context.getInput("cmdaftersendfailure"));
			setProperty(connector, "AfterSendFailureArgs", context.getInput("cmdaftersendfailureargs"));
			setProperty(connector, "AfterRecv", context.getInput("cmdafterrecv"));
			setProperty(connector, "AfterRecvArgs", context.getInput("cmdafterrecvargs"));
			setProperty(connector, "AfterRecvFailure", context.getInput("cmdafterrecvfailure"));
			setProperty(connector, "AfterRecvFailureArgs", context.getInput("cmdafterrecvfailureargs"));
	
			//as2 protocol configuration info
			setProperty(connector, "AS2Version", context.getInput("as2version"));
			setProperty(connector, "DecodeQuotedPrintable", context.getInput("decodequotedprintable"));
			setProperty(connector, "EncryptionAlgorithm", context.getInput("encryptionalgorithm"));
			setProperty(connector, "SignatureAlgorithm", context.getInput("signaturealgorithm"));
			setProperty(connector, "MessageID", context.getInput("messageid"));
			setProperty(connector, "MDNOptions", context.getInput("mdnoptions"));
			setProperty(connector, "SendFilenameInContentType", context.getInput("sendfilenameincontenttype"));
			setProperty(connector, "AllowSSLv2Protocol", context.getInput("allowsslv2protocol"));
			
			//directories
			setProperty(connector, "DirIncoming", context.getInput("dirincoming"));
			setProperty(connector, "DirOutgoing", context.getInput("diroutgoing"));
			setProperty(connector, "DirSent", context.getInput("dirsent"));
			setProperty(connector, "DirDecodeTemp", context.getInput("dirdecodetemp"));
			setProperty(connector, "DirEncodeTemp", context.getInput("direncodetemp"));

			// The database is written only when both the partners and the properties tables are
			// listed. The partner row goes in first and the property rows follow. If the property
			// insert fails, a new partner row is deleted so no partner is left without its
			// properties; the row of a partner updated under its own name was there before and
			// stays. The error is rethrown, and the catch below turns it into a warning.
			if (tableCount == 2) {
				DatabaseQueries.runQuery(context, connString, "INSERT OR REPLACE INTO partners(name) SELECT '" + 
						orgName.replace("'", "''") + "'", 1);
				try {
					// propertySql begins with SELECT, so the statement becomes INSERT ... SELECT
					// 'n', 'Url', 'v' UNION ALL SELECT ..., with one row per property. It is never
					// empty here, because Organization was already set with a non-empty orgName.
					DatabaseQueries.runQuery(context, connString, "INSERT OR REPLACE INTO properties(partner, name, value) " + 
							propertySql.toString(), 1);
				} catch (RSBException rex) {
					// Compares against the trimmed orgname input. For example, orgname " P1 " with
					// neworgname "P1" counts as the same partner, so its row is kept; a rename to
					// "P2" deletes the P2 row again.
					if (!orgName.equals(As2Util.trim(context.getInput("orgname"))))
						DatabaseQueries.runQuery(context, connString, "DELETE FROM partners WHERE name='" + 
								orgName.replace("'", "''") + "'", 1);
					// Rethrowing skips savePartner and the orgname output, so a failed insert
					// leaves only a warning.
					throw rex;
				}
			}
			
			// Reached only when the database step succeeded or was skipped, so orgname is output
			// only for a completed update.
			connector.savePartner(orgName);
			context.setOutput("orgname", orgName);
		}
		catch (Exception ex) {
			// Turns any failure, including a rethrown insert error, into a warning# output instead
			// of failing exec.
			warning(context, As2Util.getErrorMessage(ex));
		}
	}	

	/**
	 * The shared last step for FTP, SFTP and OFTP partners. When it runs, the protocol-specific
	 * calls have already added rows to propertySql and values to the connector. It adds the common
	 * properties, checks the name and host, and writes everything.
	 */
	private void updateFtpCommon(Connector connector, RSBContext context, String dataDir) 
	throws RSBException {
		try {
			// Same table count as the AS2 path; a count of 2 means both partners and properties
			// were listed.
			int tableCount = 0;
			for (int i = 0; i < tables.length; i++) {
				String name = tables[i].getAttr("name").toLowerCase();
				if (name.equals("partners") || name.equals("properties"))
					tableCount++;
			}
	
			// Runs after the protocol-specific properties were set, so on this early return those
			// values sit on the connector and in propertySql, but nothing is saved.
			if (As2Util.isNullOrEmpty(orgName)) {
				warning(context, "The organization name must be set"); 
				return;
			}
			else if (As2Util.isNullOrEmpty(context.getInput("orgname")) && tableCount == 2) {
				// A new partner is rejected when its quoted name already has exactly one partners
				// row.
				if (DatabaseQueries.runQuery(context, connString, "SELECT * FROM partners WHERE name='" + 
						orgName.replace("'", "''") + "'", 1).length == 1) {
					warning(context, "The organization " + orgName + " already exists, please try other name.");
					return;
				}
			}

			//partner properties
			setProperty(connector, "Organization", orgName);
			setProperty(connector, "PartnerType", context.getInput("type"));
			String host = context.getInput("ftpremotehost");
			// The host check comes after Organization and PartnerType are set. Returning here
			// still skips savePartner and the database, so a missing ftpremotehost stops the whole
			// update with a warning.
			if (As2Util.isNullOrEmpty(host)) {
				warning(context, "The host must be set"); 
				return;
			}
			setProperty(connector, "RemoteHost", host);
			setProperty(connector, "RemotePort", context.getInput("ftpport"));
			setProperty(connector, "FTPUser", context.getInput("ftpuser"));
			setProperty(connector, "FTPPassword", context.getInput("ftppassword"));
			setProperty(connector, "Upload", context.getInput("ftpuploadfiles"));
			setProperty(connector, "RemotePathUpload", context.getInput("ftpuploaddir"));
			setProperty(connector, "OverwriteDownload", context.getInput("ftpoverwritelocal"));
			setProperty(connector, "Download", context.getInput("ftpdownloadfiles"));
			setProperty(connector, "RemotePathDownload", context.getInput("ftpdownloaddir"));
			setProperty(connector, "DownloadFileMask", context.getInput("ftpdownloadfilemask"));
			setProperty(connector, "Delete", context.getInput("ftpdeldownloaded"));
			setProperty(connector, "PollInterval", context.getInput("ftppollinginterval"));
			setProperty(connector, "SafeInterval", context.getInput("safeinterval"));
	
			//automation config
			setProperty(connector, "AutomateSend", context.getInput("automationenabled"));
			setProperty(connector, "RetryInterval", context.getInput("retryinterval"));
			setProperty(connector, "MaxAttempts", context.getInput("maxattempts"));
			setProperty(connector, "EmailOnFail", context.getInput("sendmailonautomationerror"));
	
			setProperty(connector, "ForceFIPSCompliance", context.getInput("forcefipscompliance"));
	
			//extra command info
			setProperty(connector, "BeforeSend", context.getInput("cmdbeforesend"));
			setProperty(connector, "BeforeSendArgs", context.getInput("cmdbeforesendargs"));
			setProperty(connector, "AfterSend", context.getInput("cmdaftersend"));
			setProperty(connector, "AfterSendArgs", context.getInput("cmdaftersendargs"));
			setProperty(connector, "AfterSendFailure", context.getInput("cmdaftersendfailure"));
			setProperty(connector, "AfterSendFailureArgs", context.getInput("cmdaftersendfailureargs"));
			setProperty(connector, "AfterRecv", context.getInput("cmdafterrecv"));
			setProperty(connector, "AfterRecvArgs", context.getInput("cmdafterrecvargs"));
			setProperty(connector, "AfterRecvFailure", context.getInput("cmdafterrecvfailure"));
			setProperty(connector, "AfterRecvFailureArgs", context.getInput("cmdafterrecvfailureargs"));

			//advanced properties
			setProperty(connector, "LastPoll", context.getInput("lastpoll"));
			setProperty(connector, "LocalFileScheme", context.getInput("localfilescheme"));
			setProperty(connector, "AfterConnect", context.getInput("afterconnect"));
			setProperty(connector, "AfterGet", context.getInput("afterget"));
			setProperty(connector, "AfterPut", context.getInput("afterput"));
			setProperty(connector, "BeforeGet", context.getInput("beforeget"));
			setProperty(connector, "BeforePut", context.getInput("beforeput"));
			setProperty(connector, "TempDownloadExtension", context.getInput("tempdownloadextension"));
			setProperty(connector, "TempDownloadPath", context.getInput("tempdownloadpath"));
			setProperty(connector, "TempExtension", context.getInput("tempextension"));
			setProperty(connector, "TempPath", context.getInput("temppath"));
			setProperty(connector, "RecurseSubdirectories", context.getInput("recursesubdirectories"));
			
			//directories
			setProperty(connector, "DirIncoming", context.getInput("dirincoming"));
			setProperty(connector, "DirOutgoing", context.getInput("diroutgoing"));
			setProperty(connector, "DirSent", context.getInput("dirsent"));
			
			//level of synchronization
			setProperty(connector, "SyncDownloadModel", context.getInput("syncdownloadmodel"));
			setProperty(connector, "SyncUploadModel", context.getInput("syncuploadmodel"));

			// Same two-step write as the AS2 path. The partner row is inserted first and, unless
			// the partner is updated under its own name, removed again if the property insert fails.
			if (tableCount == 2) {
				// The partner row goes in before the property rows that carry its name.
				DatabaseQueries.runQuery(context, connString, "INSERT OR REPLACE INTO partners(name) SELECT '" + 
						orgName.replace("'", "''") + "'", 1);
				try {
					// One statement stores the protocol-specific rows and the common rows
					// together, since both were appended to the same propertySql.
					DatabaseQueries.runQuery(context, connString, "INSERT OR REPLACE INTO properties(partner, name, value) " + 
							propertySql.toString(), 1);
				} catch (RSBException rex) {
					// A partner updated under its unchanged name keeps its row; a new or renamed
					// partner's row is deleted again.
					if (!orgName.equals(As2Util.trim(context.getInput("orgname"))))
						DatabaseQueries.runQuery(context, connString, "DELETE FROM partners WHERE name='" + 
								orgName.replace("'", "''") + "'", 1);
					throw rex;
				}
			}

			// Called only after the database step, so a failed insert never reaches the connector
			// save.
			connector.savePartner(orgName);
			context.setOutput("orgname", orgName);
		}
		catch (Exception ex) {
			// Failures here become warnings, so exec's outer catch never sees them.
			warning(context, As2Util.getErrorMessage(ex));
		}
	}	
	
	/**
	 * Sets only FTP-specific properties. Validation and storage happen afterwards in
	 * updateFtpCommon.
	 */
	private void updateFtpPartner(Connector connector, RSBContext context, String dataDir) 
	throws RSBException {
		//sslmode
		setProperty(connector, "SSLMode", context.getInput("ftpssltype"));
		setProperty(connector, "SSLServerCert",context.getInput("ftpsslservercert"));
		// The SSL client certificate inputs are the same ones the AS2 and OFTP paths read, so one
		// set of input names serves every type.
		setProperty(connector, "SSLClientCert", context.getInput("sslclientcertfile"));
		setProperty(connector, "SSLClientCertPassword", context.getInput("sslclientcertpwd"));
		setProperty(connector, "SSLClientCertSubject", context.getInput("sslclientcertsubject"));

		//FTP Special
		setProperty(connector, "Active", context.getInput("active"));
		setProperty(connector, "ActiveModePORTAddress", context.getInput("activemodeportaddress"));
		setProperty(connector, "PortRange", context.getInput("portrange"));
		setProperty(connector, "UseClearChannel", context.getInput("useclearchannel"));
		setProperty(connector, "UseClearDataChannel", context.getInput("usecleardatachannel"));
		setProperty(connector, "UseEPSV", context.getInput("useepsv"));
		setProperty(connector, "UseFSwitch", context.getInput("usefswitch"));
		setProperty(connector, "UseOldAUTHSSL", context.getInput("useoldauthssl"));
		setProperty(connector, "UseProtWhenImplicit", context.getInput("useprotwhenimplicit"));
		setProperty(connector, "UseRemoteHostAddressForPassive", context.getInput("useremotehostaddressforpassive"));
		setProperty(connector, "UseSimpleDirList", context.getInput("usesimpledirlist"));
	}
	
	/**
	 * Sets the SFTP authentication, key and host-key properties; the checks and the database write
	 * happen afterwards in updateFtpCommon.
	 */
	private void updateSftpPartner(Connector connector, RSBContext context, String dataDir) 
	throws RSBException {
		//sftp
		setProperty(connector, "AuthMode", context.getInput("authmode"));
		setProperty(connector, "SSHClientCert", context.getInput("sshclientcert"));
		setProperty(connector, "SSHClientCertPassword", context.getInput("sshclientcertpassword"));
		setProperty(connector, "ServerHostKey", context.getInput("serverhostkey"));
		// This input is read under the same mixed-case name as the property, unlike the lower-case
		// input names used elsewhere in the class.
		setProperty(connector, "SSHEncryptionAlgorithms", context.getInput("SSHEncryptionAlgorithms"));
	}
	
	/**
	 * Sets only OFTP-specific properties. Validation and storage follow in updateFtpCommon.
	 */
	private void updateOftpPartner(Connector connector, RSBContext context, String dataDir) 
	throws RSBException {
		setProperty(connector, "AlternateSSIDCode", context.getInput("alternatessidcode"));
		setProperty(connector, "AlternateSFIDCode", context.getInput("alternatesfidcode"));
		setProperty(connector, "AlternatePassword", context.getInput("alternatepassword"));
		
		// These alternate certificate inputs are also read by the AS2 path under the same property
		// names.
		setProperty(connector, "AlternateCert", context.getInput("alternatecert"));
		setProperty(connector, "AlternateCertPassword", context.getInput("alternatecertpassword"));
		setProperty(connector, "AlternateCertSubject", context.getInput("alternatecertsubject"));
		
		setProperty(connector, "ServerSSIDCode", context.getInput("serverssidcode"));
		setProperty(connector, "ServerSFIDCode", context.getInput("serversfidcode"));
		setProperty(connector, "ServerPassword", context.getInput("serverpassword"));
		
		setProperty(connector, "OFTPVersion", context.getInput("oftpversion"));
		
		setProperty(connector, "SSLClientCert", context.getInput("sslclientcertfile"));
		setProperty(connector, "SSLClientCertPassword", context.getInput("sslclientcertpwd"));
		setProperty(connector, "SSLClientCertSubject", context.getInput("sslclientcertsubject"));
		
		setProperty(connector, "EncryptionCert", context.getInput("encryptcert"));
		setProperty(connector, "EncryptionCertMatchPattern", context.getInput("encryptcertmatchpattern"));
		setProperty(connector, "SigningCert", context.getInput("signcert"));
		setProperty(connector, "SSLCert", context.getInput("sslacceptcert"));
		setProperty(connector, "SSLCertMatchPattern", context.getInput("sslacceptcertmatchpattern"));
		
		setProperty(connector, "UseSSL", context.getInput("usessl"));
		setProperty(connector, "SecureAuthentication", context.getInput("secureauthentication"));
		setProperty(connector, "SignedReceipt", context.getInput("signedreceipt"));
		// The sign, encrypt and compress inputs are shared with the AS2 path and map to the same
		// property names there.
		setProperty(connector, "OptionSign", context.getInput("signoutgoing"));
		setProperty(connector, "OptionEncrypt", context.getInput("encryptoutgoing"));
		setProperty(connector, "OptionCompress", context.getInput("compressoutgoing"));
		
		setProperty(connector, "VirtualFileFormat", context.getInput("virtualfileformat"));
		
		setProperty(connector, "ServerDownloadFiles", context.getInput("serverdownloadfiles"));
		setProperty(connector, "ServerUploadFiles", context.getInput("serveruploadfiles"));
		
		//advanced properties
		setProperty(connector, "AuthChallengeCert", context.getInput("authchallengecert"));
		setProperty(connector, "AuthChallengeCertMatchPattern", context.getInput("authchallengecertmatchpattern"));
		setProperty(connector, "SignCertMatchPattern", context.getInput("signcertmatchpattern"));
		setProperty(connector, "ReceiptSignCert", context.getInput("receiptsigncert"));
		setProperty(connector, "ReceiptSignCertMatchPattern", context.getInput("receiptsigncertmatchpattern"));
		setProperty(connector, "RolloverCert", context.getInput("rollovercert"));
		setProperty(connector, "RolloverVerifyCert", context.getInput("rolloververifycert"));
		setProperty(connector, "RoutingPartner", context.getInput("routingpartner"));
		setProperty(connector, "MaxRecordSize", context.getInput("maxrecordsize"));
		// The AS2 path sets EncryptionAlgorithm from the same input.
		setProperty(connector, "EncryptionAlgorithm", context.getInput("encryptionalgorithm"));
		setProperty(connector, "FileDescriptionMap", context.getInput("filedescriptionmap"));
		setProperty(connector, "VirtualFilenameMap", context.getInput("virtualfilenamemap"));
		setProperty(connector, "EnforceProtocolVersion", context.getInput("enforceprotocolversion"));
		setProperty(connector, "ConnectToReceive", context.getInput("connecttoreceive"));
	}
	
	//Reports a warning to the caller through the warning# output.
	private void warning(RSBContext context, String warningStr) throws RSBException {
		// Does not stop the update by itself; every caller either returns right after it or calls
		// it as the last step of a catch.
		context.setOutput("warning#", warningStr);
	}

	/**
	 * Records a property both on the connector and in propertySql. A null value is skipped
	 * entirely, so an input that was not supplied leaves both untouched. exec assigns this.orgName
	 * before any update method runs; while it is null, as when neworgname is not given, the rows
	 * carry an empty name, and the update method then warns and writes nothing.
	 */
	private void setProperty(Connector connector, String name, String value) {
		// Only null is skipped; an empty string is still set on the connector and stored as a row
		// with value ''.
		if (value == null)
			return;
		// The separator goes before every row except the first, giving SELECT ... UNION ALL SELECT
		// ....
		if (this.propertySql.length() > 0)
			this.propertySql.append(" UNION ALL");
		// Example: with orgName "x'y", name "Url" and value "h", this appends SELECT 'x''y',
		// 'Url', 'h'. Only the partner name and the value have their quotes doubled; the property
		// name is inserted as given.
		this.propertySql.append(" SELECT '" + As2Util.trim(this.orgName).replace("'", "''") + "', '" + name + "', '" + value.replace("'", "''") + "'");
		// The connector receives the raw value, not the quoted one; quote doubling applies only to
		// the SQL text.
		connector.setProperty(name, value);
	}
}
