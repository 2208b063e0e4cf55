/*
 * Reads one trading partner's stored configuration and returns it as named outputs of a single
 * script item. exec first settles the data directory. When a connection string is given and the
 * database lists both a partners and a properties table, it confirms that a matching partner row
 * exists. It then opens the partner through a Connector and copies each setting into an output.
 * Some settings fall back to defaults, some directories are derived from connector paths, and
 * certificate and command paths are joined with the data directory. Any failure is rethrown as a
 * single GetPartner error, and the item is pushed only after every output is set.
 */
package belvomex.as2profileops;

import PelvaLix.As2Exception;
import PelvaLix.As2Util;
import PelvaLix.Connector;
import PelvaLix.DatabaseQueries;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * info supplies the script-facing description, and exec does the work. dataDir is not declared in
 * this class, so it is a field inherited through PartnerOperationBase, and exec both reads and
 * assigns it.
 */
public class GetPartner extends PartnerOperationBase implements RSBOperation {

    /**
     * Returns a fixed XML description built only by string concatenation, with nothing computed at
     * run time. Outputs added to or removed from exec are not reflected here automatically; each
     * list is edited by hand.
     */
    public String info() {
        // The three inputs declared here, datadir, conn and orgname, are exactly the three that
        // exec reads with getInput.
        return "<rsb:info " +
                        "desc='Gets the configuration information for a trading partner'>" +
                        "<ns prefix='a2p' name='http://www.vendor.example/ns?As2profileOps/v1/'/>" +
                    "<input name='datadir' source='tp_datadir' desc='Directory where the trading partner data is stored' default=''/>" +
                    "<input name='conn' desc='The connection string or database URL' />" +
                    "<input name='orgname' desc='The organization Name.' required='true'/>" +
                    "<output name='orgname' desc='The organization Name.' />" +
                    "<output name='friendlyname' desc='The friendly name'/>" +
                    "<output name='as2identifier' desc='The AS2 Identifier'/>" +
                    "<output name='type' desc='Partner type'/>" +
                    "<output name='url' desc='Partner URL'/>" +
                    "<output name='dirincoming' desc='Directory for incoming files'/>" +
                    "<output name='diroutgoing' desc='Directory for outgoing files'/>" +
                    "<output name='dirpending' desc='Directory for files pending a delivery receipt'/>" +
                    "<output name='dirpendinginfo' desc='Directory for files pending info'/>" +
                    "<output name='dirpendinginfosent' desc='Directory for files pending info'/>" +
                    "<output name='dirpendinginforeceived' desc='Directory for files pending info'/>" +
                    "<output name='dirsent' desc='Directory for sent files'/>" +
                    "<output name='dirdeleted' desc='Directory for deleted files'/>" +
                    "<output name='dirlogs' desc='Directory for log files'/>" +
                    "<output name='dirlocks' desc='Directory for lock files'/>" +
                    "<output name='dirrestart' desc='Directory for restart files'/>" +
                    "<output name='dirdecodetemp' desc='Directory for temp decode incoming files.'/>" +
                    "<output name='direncodetemp' desc='Directory for temp encode outgoing files.'/>" +
                    "<output name='signoutgoing' desc='If true, outgoing messages are signed'/>" +
                    "<output name='encryptoutgoing' desc='If true, outgoing messages are encrypted'/>" +
                    "<output name='signincoming' desc='If true, incoming messages must be signed'/>" +
                    "<output name='encryptincoming' desc='If true, incoming messages must be encrypted'/>" +
                    "<output name='compressoutgoing' desc='If true, outgoing messages are compressed'/>" +                       
                    "<output name='connectiontimeout' desc='Connection Timeout in seconds'/>" +
                    "<output name='forcefipscompliance' desc='If true, force FIPS compliance'/>" +
                    "<output name='supportrestart' desc='If true, the partner will support the restart feature of AS2.'/>" +
                    "<output name='supportchunkedencoding' desc='If true, the partner will support the chunked transfer encoding feature of AS2.'/>" +
                    "<output name='logchunkedrequest' desc='If true, the partner will log the chunked transfer of the AS2 request.'/>" +
                    "<output name='safeinterval' desc='The safe interval for sending or uploading, in seconds'/>" +
                    "<output name='requestmdn' desc='If true, request an MDN receipt'/>" +
                    "<output name='reqmdnsigned' desc='Should MDNs be signed or unsigned?'/>" +
                    "<output name='reqmdnsync' desc='Should MDNs be synchronous or asynchronous?'/>" +
                    "<output name='encryptcert' desc='Encryption certificate'/>" +
                    "<output name='signcert' desc='Signing certificate'/>" +
                    "<output name='sslacceptcert' desc='The SSL certificate accept mode. Supported values are * "
                            + "(Accepts all certificates), TRUSTED (Accepts certificates trusted by the server "
                            + "machine), [Certificate Filename] and [Certificate Base64 Encoded String].' />" +
                    "<output name='sslclientcertfile' desc='Path to PFX file containing the certificate'/>" +
                    "<output name='sslclientcertpwd' desc='Password for client cert'/>" +
                    "<output name='sslclientcertsubject' desc='Subject for client cert'/>" +
                    "<output name='usehttpauth' desc='If true, use HTTP authentication'/>" +
                    "<output name='httpauthtype' desc='HTTP authentication type (basic, digest)'/>" +
                    "<output name='httpauthuser' desc='HTTP authentication user name'/>" +
                    "<output name='httpauthpwd' desc='HTTP authentication password'/>" +
                    "<output name='automationenabled' desc='If true, enable automation'/>" +
                    "<output name='retryinterval' desc='The retry interval, in minutes'/>" +
                    "<output name='maxattempts' desc='Maximum number of retries'/>" +
                    "<output name='sendmailonautomationerror' desc='If true, send an email to administration if an error is encountered during automation'/>" +
                    "<output name='localas2identifier' desc='Local as2 identifier'/>" +
                    "<output name='alternatecert' desc='Alternate cert'/>" +
                    "<output name='alternatecertsubject' desc='Alternate cert subject'/>" +
                    "<output name='alternatecertpassword' desc='Alternate cert password'/>" +
                    "<output name='cmdbeforesend' desc='Command to execute before send'/>" +
                    "<output name='cmdbeforesendargs' desc='Arguments to before-send command'/>" +
                    "<output name='cmdaftersend' desc='Command to execute after send'/>" +
                    "<output name='cmdaftersendargs' desc='Arguments to after-send command'/>" +
                    "<output name='cmdaftersendfailure' desc='Command to execute after send failure'/>" +
                    "<output name='cmdaftersendfailureargs' desc='Arguments to after-send failure command'/>" +
                    "<output name='cmdafterrecv' desc='Command to execute after receive'/>" +
                    "<output name='cmdafterrecvargs' desc='Arguments to after-receive command'/>" +
                    "<output name='cmdafterrecvfailure' desc='Command to execute after receive failure'/>" +
                    "<output name='cmdafterrecvfailureargs' desc='Arguments to after-receive failure command'/>" +
                    "<output name='encryptionalgorithm' desc='The encryption algorithm.'/>" +
                    "<output name='signaturealgorithm' desc='The signature algorithm.'/>" +
                    "<output name='sendfilenameincontenttype' desc='Send file name in content type.'/>" +
                    "<output name='allowsslv2protocol' desc='Allows the application to use use SSL2 protocol.' />" +
                    "<output name='as2version' desc='The version of AS2.'/>" +
                    "<output name='mdnoptions' desc='The option of MDN.'/>" +
                    "<output name='messageid' desc='The message id.'/>" +
                    "<output name='decodequotedprintable' desc='Decode quoted printable.'/>" +
                    "<output name='ftpremotehost' desc='FTP remote host name'/>" +
                    "<output name='ftpport' desc='FTP remote Port'/>" +
                    "<output name='ftpuser' desc='FTP user name'/>" +
                    "<output name='ftppassword' desc='FTP password'/>" +
                    "<output name='ftpuploadfiles' desc='If true, upload files from the outgoing dir to the remote server'/>" +
                    "<output name='ftpuploaddir' desc='Folder where files in the outgoing dir should be uploaded'/>" +
                    "<output name='ftpoverwritelocal' desc='If true, overwrite local files'/>" +
                    "<output name='ftpdownloadfiles' desc='If true, download files from the remote server to the incoming directory'/>" +
                    "<output name='ftpdownloaddir' desc='Path to the download folder on the remote server'/>" +
                    "<output name='ftpdownloadfilemask' desc='File mask for downloaded files from the remote server.'/>" +
                    "<output name='ftpdeldownloaded' desc='If true, delete downloaded files'/>" +
                    "<output name='ftppollinginterval' desc='FTP Polling interval (minutes)'/>" +
                    "<output name='lastpoll' desc='FTP last poll'/>" +
                    "<output name='localfilescheme' desc='FTP local file scheme'/>" +
                    "<output name='authchallengecert' desc='Certificate used for the OFTP authentication challenge.'/>" +
                    "<output name='signcert' desc='OFTP data verification certificate.'/>"+
                    "<output name='receiptsigncert' desc='OFTP receipt verification certificate.'/>" +
                    "<output name='rollovercert' desc='OFTP rollover certificate.'/>" +
                    "<output name='routingpartner' desc='The partner via routing gateway.' />"+
                    "<output name='filedescription' desc='The file description.' />"+
                    "<output name='syncdownloadmodel' desc='The model download sync processing.'/>"+
                    "<output name='syncuploadmodel' desc='The model upload sync processing.'/>"+
                "</rsb:info>"; 
    }

    /**
     * The main method which is invoked by the script.
     * 
     * @param context
     *            The RSB Script context.
     */
    public void exec(RSBContext context) throws RSBException {
        // Everything from directory mapping to the last output sits in one try. Database errors,
        // the missing-partner As2Exception and connector failures all leave through the catch
        // below, so pushItem is never reached after a partial set of outputs.
        try {
        	// Within this method a dataDir that is already non-empty is kept as it is, and the
        	// datadir input is not read. Only a null or empty value is replaced by the mapped
        	// input path.
        	if (dataDir == null || dataDir.length() == 0)
            	dataDir = context.mapPath(context.getInput("datadir"));
        	
            // orgname is declared required, but nothing here checks it. A null value fails at the
            // replace call in the database branch and is reported through the catch. Without a
            // connection string, null is passed to openPartner.
            String partnerName = context.getInput("orgname");
            // conn may be absent or empty. As2Util.isEmpty below decides whether the database
            // branch runs at all.
            String connString = context.getInput("conn");
            // Counts how many of the two required table names appear in the listing. The existence
            // check further down runs only when the count is exactly 2.
            int tableCount = 0;

            // An empty connection string skips the table listing, so tableCount stays 0 and no database
            // check happens.
            if (!As2Util.isEmpty(connString)) {
                // Only the name attribute of each returned item is used. The listing is not
                // otherwise inspected.
                RSBItem[] items = DatabaseQueries.listTables(context, connString, 1);
                // Walks every listed table rather than stopping at the first match, so both names
                // are counted wherever they appear in the listing.
                for (int idx = 0; idx < items.length; idx++) {
                    // Names are lowercased before comparison, so a listing that reports Partners
                    // or PROPERTIES still counts toward the two.
                    String itemName = items[idx].getAttr("name").toLowerCase();
                    // tableCount reaches exactly 2 only when each table name occurs once in the
                    // listing. If the listing returns a name twice, for example from two schemas,
                    // the total differs from 2 and the existence check below is skipped.
                    if (itemName.equals("partners") || itemName.equals("properties")) tableCount++;
    
                }
            }
            
            // Worked case: a listing of partners, properties and logs gives 2, so the check runs.
            // A listing with only partners gives 1, so the check is skipped and openPartner is
            // still called with the name.
            if (tableCount == 2) {
                // the database holds the partner tables; make sure the partner exists there
                String qString = "SELECT * FROM partners WHERE name='" + partnerName.replace("'", "''") + "'";
                
                // Each single quote in the name is doubled before it is embedded, so a name a'b
                // appears as 'a''b' in the WHERE clause. An empty result array means no matching
                // row and triggers the As2Exception.
                if (DatabaseQueries.runQuery(context, connString, qString, 1).length == 0) {
                    // This exception does not leave exec as an As2Exception. It is caught below
                    // and its text goes through As2Util.getErrorMessage into createError.
                    throw new As2Exception("The partner '" + partnerName + "' doesn't exist, please check the name and try again.");
                }
            }
            

            // Directory and partner are set before any of the reads below. New reads belong after
            // these two calls.
            Connector connector = new Connector();
            connector.setDataDir(dataDir);
            // The partner is opened by the name exactly as given, whether or not the database
            // check above ran.
            connector.openPartner(partnerName);

                
            // orgname is echoed from the input, not read back from the stored profile, so it
            // carries whatever spelling the caller used.
            context.setOutput("orgname", partnerName);
            // FriendlyName falls back to the partner name when the stored value is empty. For
            // example, partner P1 with no friendly name reports friendlyname P1.
            context.setOutput("friendlyname", As2Util.defaultIfEmpty(connector.getProperty("FriendlyName"), partnerName));
            context.setOutput("as2identifier", connector.getProperty("AS2Identifier"));
            // An empty PartnerType is reported as AS2 rather than as an empty string.
            context.setOutput("type", As2Util.defaultIfEmpty(connector.getProperty("PartnerType"), "AS2"));
            context.setOutput("url", connector.getProperty("Url"));
            // A stored DirIncoming takes precedence over the connector's incoming path, which is
            // used only when the property is empty. Outgoing and sent follow the same rule with
            // their own properties.
            context.setOutput("dirincoming", As2Util.defaultIfEmpty(connector.getProperty("DirIncoming"), connector.getIncomingPath()));
            context.setOutput("diroutgoing", As2Util.defaultIfEmpty(connector.getProperty("DirOutgoing"), connector.getOutgoingPath()));
            // Pending, pending-info, deleted and logs directories come straight from the
            // connector. No stored property can override them here, unlike incoming, outgoing and
            // sent.
            context.setOutput("dirpending", connector.getPendingPath());
            context.setOutput("dirpendinginfo", connector.getPendingInfoPath());
            // The pending-info sent and received folders are built from the pending-info path plus
            // a parent step, so they sit beside it. For /d/P1/PendingInfo, the sent folder is
            // /d/P1/PendingInfo/../PendingInfoSent, which names /d/P1/PendingInfoSent.
            context.setOutput("dirpendinginfosent", As2Util.combinePath(connector.getPendingInfoPath(),"../PendingInfoSent"));
            context.setOutput("dirpendinginforeceived", As2Util.combinePath(connector.getPendingInfoPath(),"../PendingInfoReceived"));            
            context.setOutput("dirsent", As2Util.defaultIfEmpty(connector.getProperty("DirSent"), connector.getSentPath()));
            context.setOutput("dirdeleted", connector.getDeletedPath());
            context.setOutput("dirlogs", connector.getLogsPath());
            // Locks and restart folders are derived the same way as siblings of the logs folder,
            // so any change to the logs path moves them as well.
            context.setOutput("dirlocks", As2Util.combinePath(connector.getLogsPath(), "../Locks"));
            context.setOutput("dirrestart", As2Util.combinePath(connector.getLogsPath(), "../Restart"));
            // The temp decode and encode directories are returned as stored and are not joined
            // with dataDir, unlike the command and certificate paths further down.
            context.setOutput("dirdecodetemp", connector.getProperty("DirDecodeTemp"));
            context.setOutput("direncodetemp", connector.getProperty("DirEncodeTemp"));
            // From here most values are raw property strings passed through unchanged. Flags such
            // as OptionSign are not parsed into booleans at this point, so callers receive
            // whatever text was stored.
            context.setOutput("signoutgoing", connector.getProperty("OptionSign"));
            context.setOutput("encryptoutgoing", connector.getProperty("OptionEncrypt"));
            context.setOutput("signincoming", connector.getProperty("RequireSign"));
            context.setOutput("encryptincoming", connector.getProperty("RequireEncrypt"));
            context.setOutput("compressoutgoing", connector.getProperty("OptionCompress"));                       
            // ConnectionTimeout is passed on as the stored string, with no unit conversion or
            // range check in this method.
            context.setOutput("connectiontimeout", connector.getProperty("ConnectionTimeout"));
            context.setOutput("forcefipscompliance", connector.getProperty("ForceFIPSCompliance"));
            context.setOutput("supportrestart", connector.getProperty("SupportRestart"));
            context.setOutput("supportchunkedencoding", connector.getProperty("SupportChunkedEncoding"));
            context.setOutput("logchunkedrequest", connector.getProperty("LogChunkedRequest"));
            context.setOutput("safeinterval", connector.getProperty("SafeInterval"));
            context.setOutput("requestmdn", connector.getProperty("RequestMDN"));
            context.setOutput("reqmdnsigned", connector.getProperty("RequestMDNSigned"));
            // The two MDN options read RequestMDNSigned and RequestMDNSynchronous, whose names
            // differ from the output names. The pairing exists only in these calls.
            context.setOutput("reqmdnsync", connector.getProperty("RequestMDNSynchronous"));
            // Certificate settings go through resolveDataPath with the data directory, while the
            // matching pattern settings beside them are returned as stored. New certificate
            // outputs follow the same split.
            context.setOutput("encryptcert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("EncryptionCert")));
            context.setOutput("encryptcertmatchpattern", connector.getProperty("EncryptionCertMatchPattern"));
            context.setOutput("signcert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("SigningCert")));
            context.setOutput("signcertmatchpattern", connector.getProperty("SignCertMatchPattern"));
            context.setOutput("sslacceptcert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("SSLCert")));
            context.setOutput("sslacceptcertmatchpattern", connector.getProperty("SSLCertMatchPattern"));
            // The client certificate file is path-resolved, but its password and subject on the
            // next two lines are returned raw.
            context.setOutput("sslclientcertfile", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("SSLClientCert")));
            context.setOutput("sslclientcertpwd", connector.getProperty("SSLClientCertPassword"));
            context.setOutput("sslclientcertsubject", connector.getProperty("SSLClientCertSubject"));
            context.setOutput("usehttpauth", connector.getProperty("HTTPAuth"));
            context.setOutput("httpauthtype", connector.getProperty("AuthScheme"));
            context.setOutput("httpauthuser", connector.getProperty("HTTPUser"));
            context.setOutput("httpauthpwd", connector.getProperty("HTTPPassword"));
            // Several output names differ from their property keys: automationenabled reads
            // AutomateSend and sendmailonautomationerror reads EmailOnFail. Renaming either side
            // changes which stored value reaches the output.
            context.setOutput("automationenabled", connector.getProperty("AutomateSend"));
            context.setOutput("retryinterval", connector.getProperty("RetryInterval"));
            context.setOutput("maxattempts", connector.getProperty("MaxAttempts"));
            context.setOutput("sendmailonautomationerror", connector.getProperty("EmailOnFail"));
            context.setOutput("localas2identifier", connector.getProperty("LocalAS2Identifier"));
            // AlternateCert is resolved against dataDir like the other certificates, while its
            // subject and password stay as stored.
            context.setOutput("alternatecert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("AlternateCert")));
            context.setOutput("alternatecertsubject", connector.getProperty("AlternateCertSubject"));
            context.setOutput("alternatecertpassword", connector.getProperty("AlternateCertPassword"));
            // Hook commands are joined with dataDir through As2Util.combinePath rather than
            // ProfileHelper.resolveDataPath, and their argument strings are returned unchanged. A
            // stored BeforeSend of scripts/pre.bat is reported as that value combined with
            // dataDir.
            context.setOutput("cmdbeforesend", As2Util.combinePath(dataDir, connector.getProperty("BeforeSend")));
            context.setOutput("cmdbeforesendargs", connector.getProperty("BeforeSendArgs"));
            context.setOutput("cmdaftersend", As2Util.combinePath(dataDir, connector.getProperty("AfterSend")));
            context.setOutput("cmdaftersendargs", connector.getProperty("AfterSendArgs"));
            context.setOutput("cmdaftersendfailure", As2Util.combinePath(dataDir, connector.getProperty("AfterSendFailure")));
            context.setOutput("cmdaftersendfailureargs", connector.getProperty("AfterSendFailureArgs"));
            context.setOutput("cmdafterrecv", As2Util.combinePath(dataDir, connector.getProperty("AfterRecv")));
            context.setOutput("cmdafterrecvargs", connector.getProperty("AfterRecvArgs"));
            context.setOutput("cmdafterrecvfailure", As2Util.combinePath(dataDir, connector.getProperty("AfterRecvFailure")));
            context.setOutput("cmdafterrecvfailureargs", connector.getProperty("AfterRecvFailureArgs"));
            context.setOutput("encryptionalgorithm", connector.getProperty("EncryptionAlgorithm"));
            context.setOutput("signaturealgorithm", connector.getProperty("SignatureAlgorithm"));
            context.setOutput("sendfilenameincontenttype", connector.getProperty("SendFilenameInContentType"));
            context.setOutput("allowsslv2protocol", connector.getProperty("AllowSSLv2Protocol"));
            // AS2 protocol details such as the version, MDN options and message id are returned
            // exactly as stored.
            context.setOutput("as2version", connector.getProperty("AS2Version"));
            context.setOutput("mdnoptions", connector.getProperty("MDNOptions"));
            context.setOutput("messageid", connector.getProperty("MessageID"));
            context.setOutput("decodequotedprintable", connector.getProperty("DecodeQuotedPrintable"));
            context.setOutput("asyncmdntimeout", connector.getProperty("AsyncMDNTimeout"));
            context.setOutput("recursesubdirectories", connector.getProperty("RecurseSubdirectories"));
            // FTP connection and transfer settings follow. Each output maps to a differently named
            // property, for example ftpremotehost from RemoteHost and ftpdeldownloaded from
            // Delete.
            context.setOutput("ftpremotehost", connector.getProperty("RemoteHost"));
            context.setOutput("ftpport", connector.getProperty("RemotePort"));
            context.setOutput("ftpuser", connector.getProperty("FTPUser"));
            context.setOutput("ftppassword", connector.getProperty("FTPPassword"));
            context.setOutput("ftpuploadfiles", connector.getProperty("Upload"));
            context.setOutput("ftpuploaddir", connector.getProperty("RemotePathUpload"));
            context.setOutput("ftpoverwritelocal", connector.getProperty("OverwriteDownload"));
            context.setOutput("ftpdownloadfiles", connector.getProperty("Download"));
            context.setOutput("ftpdownloaddir", connector.getProperty("RemotePathDownload"));
            context.setOutput("ftpdownloadfilemask", connector.getProperty("DownloadFileMask"));
            context.setOutput("ftpdeldownloaded", connector.getProperty("Delete"));
            context.setOutput("ftppollinginterval", connector.getProperty("PollInterval"));
            context.setOutput("lastpoll", connector.getProperty("LastPoll"));
            context.setOutput("localfilescheme", connector.getProperty("LocalFileScheme"));
            // These FTP hook values are returned raw. They are not combined with dataDir, unlike
            // the AS2 hook commands above.
            context.setOutput("afterconnect", connector.getProperty("AfterConnect"));
            context.setOutput("beforeput", connector.getProperty("BeforePut"));
            context.setOutput("afterput", connector.getProperty("AfterPut"));
            context.setOutput("beforeget", connector.getProperty("BeforeGet"));
            context.setOutput("afterget", connector.getProperty("AfterGet"));
            // The temporary extension and path settings are returned as stored, with no path
            // resolution.
            context.setOutput("tempdownloadextension", connector.getProperty("TempDownloadExtension"));
            context.setOutput("tempdownloadpath", connector.getProperty("TempDownloadPath"));
            context.setOutput("tempextension", connector.getProperty("TempExtension"));
            context.setOutput("temppath", connector.getProperty("TempPath"));
            context.setOutput("syncdownloadmodel", connector.getProperty("SyncDownloadModel"));
            context.setOutput("syncuploadmodel", connector.getProperty("SyncUploadModel"));
            // ftpssltype reads SSLMode. Among the FTP security settings that follow, only the
            // server certificate on the next line is path-resolved.
            context.setOutput("ftpssltype", connector.getProperty("SSLMode"));
        	context.setOutput("ftpsslservercert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("SSLServerCert")));
        	context.setOutput("usesimpledirlist", connector.getProperty("UseSimpleDirList"));
        	context.setOutput("useprotwhenimplicit", connector.getProperty("UseProtWhenImplicit"));
        	context.setOutput("usecleardatachannel", connector.getProperty("UseClearDataChannel"));
        	context.setOutput("useclearchannel", connector.getProperty("UseClearChannel"));
        	context.setOutput("useoldauthssl", connector.getProperty("UseOldAUTHSSL"));
        	context.setOutput("useepsv", connector.getProperty("UseEPSV"));
        	context.setOutput("useremotehostaddressforpassive", connector.getProperty("UseRemoteHostAddressForPassive"));
        	context.setOutput("reusesslsessionindi", connector.getProperty("ReuseSSLSessionInDI"));
        	context.setOutput("active", connector.getProperty("Active"));
        	context.setOutput("portrange", connector.getProperty("PortRange"));
        	context.setOutput("activemodeportaddress", connector.getProperty("ActiveModePORTAddress"));
        	context.setOutput("usefswitch", connector.getProperty("UseFSwitch"));
        	context.setOutput("authmode", connector.getProperty("AuthMode"));
        	// The SSH client certificate and server host key are resolved against dataDir. The
        	// certificate password and the algorithm lists are returned raw.
        	context.setOutput("sshclientcert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("SSHClientCert")));
        	context.setOutput("sshclientcertpassword", connector.getProperty("SSHClientCertPassword"));
        	context.setOutput("serverhostkey", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("ServerHostKey")));
        	context.setOutput("sshmacalgorithms", connector.getProperty("SSHMacAlgorithms"));
        	context.setOutput("sshencryptionalgorithms", connector.getProperty("SSHEncryptionAlgorithms"));
        	// OFTP identity values for both the alternate and the server side, meaning SSID, SFID
        	// and password, are returned as stored.
        	context.setOutput("alternatessidcode", connector.getProperty("AlternateSSIDCode"));
        	context.setOutput("alternatesfidcode", connector.getProperty("AlternateSFIDCode"));
        	context.setOutput("alternatepassword", connector.getProperty("AlternatePassword"));
        	context.setOutput("serverssidcode", connector.getProperty("ServerSSIDCode"));
        	context.setOutput("serversfidcode", connector.getProperty("ServerSFIDCode"));
        	context.setOutput("serverpassword", connector.getProperty("ServerPassword"));
        	context.setOutput("oftpversion", connector.getProperty("OFTPVersion"));
        	// OFTP transport and receipt flags, such as UseSSL and SignedReceipt, are passed
        	// through unchanged.
        	context.setOutput("usessl", connector.getProperty("UseSSL"));
        	context.setOutput("secureauthentication", connector.getProperty("SecureAuthentication"));
        	context.setOutput("signedreceipt", connector.getProperty("SignedReceipt"));
        	context.setOutput("virtualfileformat", connector.getProperty("VirtualFileFormat"));
        	context.setOutput("serverdownloadfiles", connector.getProperty("ServerDownloadFiles"));
        	context.setOutput("serveruploadfiles", connector.getProperty("ServerUploadFiles"));
        	// Every OFTP certificate here is resolved against dataDir. The match patterns beside
        	// the authentication-challenge and receipt-signing certificates are returned raw, and
        	// the rollover certificates have no pattern output.
        	context.setOutput("authchallengecert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("AuthChallengeCert")));
        	context.setOutput("authchallengecertmatchpattern", connector.getProperty("AuthChallengeCertMatchPattern"));
        	context.setOutput("receiptsigncert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("ReceiptSignCert")));
        	context.setOutput("receiptsigncertmatchpattern", connector.getProperty("ReceiptSignCertMatchPattern"));
        	context.setOutput("rollovercert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("RolloverCert")));
        	context.setOutput("rolloververifycert", ProfileHelper.resolveDataPath(dataDir, connector.getProperty("RolloverVerifyCert")));
        	// The remaining routing, record-size and mapping settings are raw property strings.
        	context.setOutput("routingpartner", connector.getProperty("RoutingPartner"));
        	context.setOutput("maxrecordsize", connector.getProperty("MaxRecordSize"));
        	context.setOutput("encryptionalgorithm", connector.getProperty("EncryptionAlgorithm"));
        	context.setOutput("filedescriptionmap", connector.getProperty("FileDescriptionMap"));
            context.setOutput("virtualfilenamemap",  connector.getProperty("VirtualFilenameMap"));
            context.setOutput("enforceprotocolversion", connector.getProperty("EnforceProtocolVersion"));
            // ConnectToReceive is the last output. Anything added here is still inside the try, so
            // its failures are reported like the others.
            context.setOutput("connecttoreceive", connector.getProperty("ConnectToReceive"));
        }
        catch(Exception ex) {
            // Only the message from As2Util.getErrorMessage is passed to createError, together
            // with the operation name. The original exception object is not handed on.
            throw ProfileHelper.createError("GetPartner", As2Util.getErrorMessage(ex));
        }	

        // pushItem runs only after the try completes and publishes the outputs set above as one
        // result item. It sits outside the try, so its own failures are not passed through
        // createError.
        context.pushItem();
    }
}
