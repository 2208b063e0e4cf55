package belvomex.as2ops;

import PelvaLix.As2Exception;
import PelvaLix.As2Util;
import PelvaLix.ConnectionConfig;
import PelvaLix.FileProcessor;
import PelvaLix.InboundMessage;
import PelvaLix.OutboundMessage;
import PelvaLix.XPathNavigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * The global context of the inSitu test case. Can be read from a .xml file using
 * the XPath navigator.
 */
class InSituTestCase implements ConnectionConfig, As2Events
{
  /**
   * Requirement of an instruction. WhenFailed instructions are acted on only when an error was
   * reported.
   */
  public static int requirementAlways = 1;
  public static int requirementWhenFailed = 2;
  public static int requirementOptional = 3;

  /**
   * Payload uploads collect in a list, while only one Transport upload is kept per instruction
   * set.
   */
  public static int formatTransport = 1;
  public static int formatPayload = 2;
  /**
   * Poll count after which a reliability test is finished even without a result.
   */
  public static int maxPollCount = 15;

  private XPathNavigator parser = null;

  private String participantId = "";
  private String filename = "";
  private String dataDir = "";
  private String logDir = "";
  private String inputDir = "";
  private String outputDir = "";
  private String archiveDir = "";
  private String responseDir = "";
  private String tempDir = "";

  private String unusedPath = "";

  // These parameters are gotten from the .xml file
  private String originator;
  private String recipient;
  private String as2From;
  private String as2To;
  private String url;
  private String smtpTo;
  private String protocol;

  private boolean as2Restart = false;
  private boolean chunkedTransfer = false;

  private boolean tlsEnabled = false;
  private boolean compressed;
  private boolean signed;
  private boolean encrypted;
  private String symmetricAlgorithm;
  private String hashAlgorithm;
  private String encryptionCertFile;
  private String signingCertFile;
  private String mdnSigningCertFile;

  private boolean mdnEnabled;
  private boolean mdnSigned;
  private boolean mdnSync;
  private boolean httpsReceipt;

  // True if a reliability test case has been found. It is used by the ops.
  private boolean reliability = false;
  private boolean notReliability = true;

  private Vector payloadFiles = new Vector();
  private Vector payloadContentTypes = new Vector();

  private byte[] payloadBytes = null;

  private SendInstructions sendInstructions;
  private SendInstructions sendInstructionsMdn;
  private ReceiveInstructions receiveInstructions;
  private ReceiveInstructions receiveInstructionsMdn;
  private InSituInstructions evaluateInstructions;
  private boolean isOriginator;
  private boolean isRecipient;

  private LogSink listener;
  private RSBContext context;

  /**
   * Compared against maxPollCount when finishing reliability tests.
   */
  private int pollCount = 0;


  /**
   * Get the poll count.
   */
  public int getPollCount()
  {
    return pollCount;
  }

  public void setPollCount( int count )
  {
    pollCount = count;
  }


  /**
   * Returns the data directory passed in when parsing.
   */
  public String getDataDir()
  {
    return dataDir;
  }


  /**
   * Returns the filename of the test case.
   */
  public String getFilename()
  {
    return filename;
  }

  /**
   * Returns the configured log directory.
   */
  public String getLogDir()
  {
    return logDir;
  }

  /**
   * Returns the configured input directory.
   */
  public String getInputDir()
  {
    return inputDir;
  }

  /**
   * Returns the configured output directory.
   */
  public String getOutputDir()
  {
    return outputDir;
  }

  /**
   * Returns the configured response directory.
   */
  public String getResponseDir()
  {
    return responseDir;
  }

  public boolean isAs2Restart()
  {
    return as2Restart;
  }

  public boolean isChunkedTransfer()
  {
    return chunkedTransfer;
  }

  /**
   * Returns the configured temporary directory.
   */
  public String getTempDir()
  {
    return tempDir;
  }

  /**
   * Participant ids of the originator and the recipient of the transmission.
   */
  public String getOriginator()
  {
    return originator;
  }

  public String getRecipient()
  {
    return recipient;
  }

  /**
   * Get headers. as2From and as2To get the "AS2" or "AS" Headers depending on the Protocol.
   */
  public String getAs2From()
  {
    return as2From;
  }

  public String getAs2To()
  {
    return as2To;
  }

  /**
   * Transport configuration.
   */
  public String getUrl()
  {
    return url;
  }

  /**
   * Payload security settings.
   */
  public boolean isCompressed()
  {
    return compressed;
  }

  public boolean isSigned()
  {
    return signed;
  }

  public boolean isEncrypted()
  {
    return encrypted;
  }

  /**
   * Algorithms and certificates.
   */
  public String getSymmetricAlgorithm()
  {
    return symmetricAlgorithm;
  }

  public String getHashAlgorithm()
  {
    return hashAlgorithm;
  }

  public String getEncryptionCertFile()
  {
    return encryptionCertFile;
  }

  public String getSigningCertFile()
  {
    return signingCertFile;
  }

  public String getMdnSigningCertFile()
  {
    return mdnSigningCertFile;
  }

  public boolean isTlsEnabled()
  {
    return tlsEnabled;
  }

  /**
   * MDN settings.
   */
  public boolean isMdnEnabled()
  {
    return mdnEnabled;
  }

  public boolean isMdnSigned()
  {
    return mdnSigned;
  }

  public boolean isMdnSync()
  {
    return mdnSync;
  }

  public boolean isHttpsReceipt()
  {
    return httpsReceipt;
  }

  /**
   * Returns a vector with the filename(s) of the payload(s). Has 1 entry when a simple payload is
   * used and one entry per payload part when a mime-multipart related payload is used.
   */
  public Vector getPayloadFiles()
  {
    return payloadFiles;
  }

  public Vector getPayloadContentTypes()
  {
    return payloadContentTypes;
  }

  public InSituInstructions getEvaluateInstructions()
  {
    return evaluateInstructions;
  }


  /**
   * Whether a reliability test case has been found.
   */
  public boolean isReliability()
  {
    return reliability;
  }

  /**
   * Whether the target participant is the originator of the transmission.
   */
  public boolean isOriginator()
  {
    return isOriginator;
  }

  /**
   * ConnectionConfig: the target participant is the self side, the other party the partner, and
   * the profiles are in the data directory.
   */
  public boolean hasOrganization()
  {
    return true;
  }

  public String getOrganization()
  {
    return isOriginator ? as2From : as2To;
  }

  public String getName()
  {
    return participantId;
  }

  public boolean useDisplayName()
  {
    return true;
  }

  public String getDisplayName()
  {
    return isOriginator ? as2To : as2From;
  }

  public String getDirectory()
  {
    return dataDir;
  }

  public String getOutgoingDir()
  {
    return inputDir;
  }

  public String getWorkDir()
  {
    return logDir;
  }

  public String getEmail()
  {
    return smtpTo;
  }

  public boolean useSsl()
  {
    return httpsReceipt;
  }

  public boolean isReliable()
  {
    return isReliability();
  }

  /**
   * Set configuration items.
   */
  public void setLogDir( String val )
  {
    logDir = val;
  }

  public void setInputDir( String val )
  {
    inputDir = val;
  }

  public void setOutputDir( String val )
  {
    outputDir = val;
  }

  public void setArchiveDir( String val )
  {
    archiveDir = val;
  }

  public void setResponseDir(String val)
  {
    responseDir = val;
  }

  /**
   * Sets the logging target for subsequent logging.
   * @param lis
   */
  public void setListener(LogSink lis)
  {
    listener = lis;
  }

  /**
   * Creates the test case and parses the given test file.
   * No listener is set, so nothing is logged while parsing.
   * @param filename
   */
  public InSituTestCase( RSBContext ctx, String participantId, String dataDir, String filename )
  {
    this( ctx, participantId, dataDir, filename, null );
  }

  /**
   * The listener is set before parsing so that parse-time messages reach it. Pass null for no
   * logging.
   */
  public InSituTestCase( RSBContext ctx, String participantId, String dataDir, String filename, LogSink lis )
  {
    listener = lis;
    context = ctx;
    parseTestCase( participantId, dataDir, filename );
  }

  /**
   * Does nothing until a listener is set.
   */
  public void logMessage( String s )
  {
    if (listener != null)
    {
      logTo(listener, s);
    }
  }


  /**
   * Any failure, such as a missing path, comes back as "". Callers cannot tell a missing value
   * from an empty one. As a side effect the navigator is left on path, and later calls to
   * currentName and findValue rely on that position.
   */
  private String getParamValue(String path, String param)
  {
    try
    {
      parser.moveTo(path);
      return findValue(param);
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Scans only the attributes at the navigator's current position. It returns the value of the
   * first attribute whose name equals key, or "" when none matches.
   */
  private String findValue(String key)
  {
    for (int i = 0; i < parser.attributeCount(); i++)
    {
      if (parser.attributeNameAt(i).equals(key))
      {
        return parser.attributeValueAt(i);
      }
    }
    return "";
  }

  /**
   * Returns null when the ParticipantID belongs to someone else or when anything throws. An
   * unrecognised Requirement leaves requirement at 0. That matches none of the constants, so the
   * instruction is handled like Always.
   */
  public InSituInstructions parseReport(String path)
  {
    try
    {
      InSituInstructions report = new InSituInstructions();

      parser.moveTo(path);
      String id = getParamValue(path, "ParticipantID");

      if (!id.equals(participantId))
      {
        return null;
      }

      String requirementStr = getParamValue(path, "Requirement");
      String responseId = getParamValue(path, "ResponseID");

      if (requirementStr.equals("Always"))
      {
        report.requirement = requirementAlways;
      }
      else if (requirementStr.equals("Optional"))
      {
        report.requirement = requirementOptional;
      }
      else if (requirementStr.equals("WhenFailed"))
      {
        report.requirement = requirementWhenFailed;
      }

      report.responseId = responseId;
      return report;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Inherits the participant filter from parseReport. An unknown Format leaves format at 0, and
   * such uploads are dropped by parseSend and parseReceive. A missing MultipartIndex makes
   * parseInt throw, which is ignored, so the index stays 0.
   */
  public UploadInstructions parseUpload(String path)
  {
    try
    {
      InSituInstructions baseInstr = parseReport(path);

      if (baseInstr == null)
      {
        return null;
      }

      UploadInstructions upload = new UploadInstructions();
      upload.requirement = baseInstr.requirement;
      upload.responseId = baseInstr.responseId;

      String format = getParamValue(path, "Format");

      if (format.equals("Transport"))
      {
        upload.format = formatTransport;
      }
      else if (format.equals("Payload"))
      {
        upload.format = formatPayload;
      }
      try
      {
        upload.multipartIndex = Integer.parseInt( getParamValue(path + "/AppliesTo", "MultipartIndex") );
      }
      catch (Throwable t){}
      return upload;
    }
    catch (Exception e)
    {
      logMessage("ParseUploadInstructions - Error: " + As2Util.errorMessage(e) + "\r\n");
      return null;
    }
  }

  public SendInstructions parseSend(String path) throws Exception
  {
    String id = getParamValue(path, "ParticipantID");

    if (!id.equals(participantId))
    {
      // These are the instructions for some other participant.
      return null;
    }

    // This method can get called more than once.
    reliability = false;

    SendInstructions inst = new SendInstructions();

    parser.moveTo(path);
    int count = parser.total();

    // Children are addressed by 1-based position. For a repeated Report or transport Upload, the
    // last one found wins.
    for (int i = 1; i <= count; i++)
    {
      String subPath = path + "/[" + i + "]";

      parser.moveTo(subPath);
      String groupName = parser.currentName();

      if (groupName.equals("Report"))
      {
        inst.report = parseReport(subPath);
      }
      else if (groupName.equals("Upload"))
      {
        UploadInstructions upload = parseUpload(subPath);

        if (upload != null)
        {
          if (upload.format == formatPayload)
          {
            inst.uploads.add(upload);
          }
          else if (upload.format == formatTransport)
          {
            inst.transportUpload = upload;
          }
        }
      }
      else if (groupName.equals("Verify"))
      {
        String aspect = getParamValue(subPath, "VerificationAspect");

        if (aspect.equals("Reliability"))
        {
          inst.reliabilityReport = parseReport(subPath);
          reliability = true;
          notReliability = false;
        }
      }
    }

    return inst;
  }


  /**
   * Parses the Receive instructions. It first parses the instruction and then the verify portion.
   *
   */
  public ReceiveInstructions parseReceive(String path) throws Exception
  {
    String id = getParamValue(path, "ParticipantID");

    if (!id.equals(participantId))
    {
      // These are the instructions for some other participant.
      return null;
    }

    ReceiveInstructions inst = new ReceiveInstructions();

    parser.moveTo(path);
    int count = parser.total();

    for (int i = 1; i <= count; i++)
    {
      String subPath = path + "/[" + i + "]";

      parser.moveTo(subPath);
      String groupName = parser.currentName();

      if (groupName.equals("Report"))
      {
        inst.mdnReport = parseReport(subPath);
      }
      else if (groupName.equals("Upload"))
      {
        UploadInstructions upload = parseUpload(subPath);

        if (upload != null)
        {
          if (upload.format == formatPayload)
          {
            inst.payloadUploads.add(upload);
          }
          else if (upload.format == formatTransport)
          {
            inst.transportUpload = upload;
          }
        }
      }
    }

    // Verify elements are read in a second pass inside their own try. A failure there is logged,
    // and the Report and Upload results from the first pass are kept.
    try
    {
      parser.moveTo(path);
      count = parser.total();

      // Parse the verify instructions.
      for (int i = 1; i <= count; i++)
      {
        String subPath = path + "/[" + i + "]";

        parser.moveTo(subPath);
        String groupName = parser.currentName();

        if (groupName.equals("Verify"))
        {
          String aspect = getParamValue(subPath, "VerificationAspect");

          if (aspect.equals("Encryption"))
          {
            inst.encryptionVerify = parseReport(subPath);
          }
          else if (aspect.equals("Signature"))
          {
            inst.signatureVerify = parseReport(subPath);
          }
          else if (aspect.equals("Compression"))
          {
            inst.compressionVerify = parseReport(subPath);
          }
          else if (aspect.equals("Content-Disposition"))
          {
            inst.dispositionVerifies.add(parseReport(subPath));
          }
        }
      }
    }
    catch (Exception e)
    {
      logMessage("ParseReceiveInstructions - Error: " + As2Util.errorMessage(e) + "\r\n");
    }

    return inst;
  }

  /**
   * Reads data from a XML file describing a test case and initializes this object with it.
   * After calling this method, this test object can be used in different ways:
   *
   * -# For serving send requests for the participant (being initialized with participantId) that
   * the test case describes.
   * -# For serving while-receive and after-receive actions for the participant that the test case
   * describes.
   *
   */
  public void parseTestCase( String participantId, String dataDir, String filename )
  {
    logMessage("Parse XML requested. Id: " + participantId + ", DataDir: " + this.dataDir + ", Filename: " + filename + "\r\n");

    // Initialize all values.
    this.participantId = participantId;
    this.dataDir = dataDir;
    this.filename = filename;

    evaluateInstructions = null;

    String xpath;
    int count;

    try
    {
      parser = XPathNavigator.open( context, filename );

      parser.moveTo( "/InSituTestRequest/Description/TargetParticipant" );
      parser.currentXml();

      protocol = getParamValue( "/InSituTestRequest/Description/Reason", "Protocol" );
      // Only AS1 and AS2 are accepted. Any exception here or below goes to the catch at the end,
      // which leaves the remaining fields unset, and the constructor still returns normally.
      if ( !protocol.equals("AS2") && !protocol.equals("AS1") )
      {
        throw new Exception( "Wrong protocol." );
      }

      String payloadType = "";

      payloadType = getParamValue( "/InSituTestRequest/Transmission/Payload", "Type" );

      if (payloadType.equals("Multipart-Related"))
      {
        parser.moveTo( "/InSituTestRequest/Transmission/Payload" );
        count = parser.total();

        for ( int i=1; i<=count; i++ )
        {
          parser.moveTo( "/InSituTestRequest/Transmission/Payload/[" + i + "]" );
          String currName = parser.currentName();

          if ( currName.equals("PayloadPart") )
          {
            String currFilename = getParamValue( "/InSituTestRequest/Transmission/Payload/[" + i + "]", "Filename" );
            payloadFiles.add( currFilename );
            // The content type is "application/" plus the lowercased Type, so "XML" becomes
            // "application/xml" and "Binary" becomes "application/octet-stream". payloadFiles and
            // payloadContentTypes grow together, one entry per part.
            String currPayloadType = "application/" + getParamValue( "/InSituTestRequest/Transmission/Payload/[" + i + "]", "Type" ).toLowerCase();
            if (currPayloadType.equals("application/binary"))
            {
              currPayloadType = "application/octet-stream";
            }
            payloadContentTypes.add( currPayloadType );
          }
        }
      }
      else
      {
        // Without a Multipart-Related type there is exactly one payload entry. If Filename or Type
        // is missing, the entry is "" or "application/".
        payloadFiles.add( getParamValue( "/InSituTestRequest/Transmission/Payload", "Filename" ) );
        String currPayloadType = "application/" + getParamValue( "/InSituTestRequest/Transmission/Payload", "Type" ).toLowerCase();
        if (currPayloadType.equals("application/binary"))
        {
          currPayloadType = "application/octet-stream";
        }
        payloadContentTypes.add( currPayloadType );
      }


      // Done. Now for the transmission data
      originator = getParamValue("/InSituTestRequest/Transmission/Originator", "ParticipantID");

      recipient = getParamValue("/InSituTestRequest/Transmission/Recipient", "ParticipantID");

      isOriginator = false;
      isRecipient = false;

      if (originator.equals(this.participantId))
      {
        isOriginator = true;
      }
      if (recipient.equals(this.participantId))
      {
        isRecipient = true;
      }

      logMessage("Sender: " + originator + "; Receiver: " + recipient + "\r\n");
      // Mandatory stuff
      if (!isOriginator && !isRecipient)
      {
        throw new Exception("Target system is not the originator or recipient.");
      }

      // Get security settings
      this.tlsEnabled = As2Util.toBoolean( getParamValue("/InSituTestRequest/Transmission/Settings/Transport/HTTP", "TLS"), false );
      // Read the SMTP settings
      this.smtpTo = getParamValue("/InSituTestRequest/Transmission/Settings/Transport/SMTP", "To");
      // Read compression
      this.compressed = As2Util.toBoolean( getParamValue("/InSituTestRequest/Transmission/Settings/PayloadSecurity", "Compression"), false );
      // Read whether the payload is signed
      this.signed = As2Util.toBoolean( getParamValue("/InSituTestRequest/Transmission/Settings/PayloadSecurity", "Signed"), false );
      // Read optional encryption setting
      this.encrypted = As2Util.toBoolean( getParamValue("/InSituTestRequest/Transmission/Settings/PayloadSecurity", "Encrypted"), false );
      // Read URL
      this.url = getParamValue( "/InSituTestRequest/Transmission/Settings/Transport/HTTP", "URL" );

      this.as2Restart = As2Util.toBoolean( getParamValue( "/InSituTestRequest/Transmission/Settings/Transport/HTTP", "AS2Restart" ), false );
      this.chunkedTransfer = As2Util.toBoolean( getParamValue( "/InSituTestRequest/Transmission/Settings/Transport/HTTP", "Chunked-Transfer-Encoding" ), false );

      logMessage("Security: SSL: " + tlsEnabled + " Compression: " + compressed + "Sign: " + signed + " Encrypt: " + encrypted+"\r\n" );
      // Read optional encryption settings
      if (encrypted==true)
      {
        this.symmetricAlgorithm = getParamValue("/InSituTestRequest/Transmission/Settings/PayloadSecurity/Encryption/SymmetricAlgorithm", "Name");
        // Only the exact name "3DES" is accepted. A missing name reads as "" and fails.
        if (!symmetricAlgorithm.equals("3DES"))
        {
          throw new Exception("Unsupported symmetric algorithm.");
        }
        this.encryptionCertFile = getParamValue("/InSituTestRequest/Transmission/Settings/PayloadSecurity/Encryption/EncryptionCertificate", "Filename");
      }

      // Optional signing settings
      if (signed==true)
      {
        this.hashAlgorithm = getParamValue("/InSituTestRequest/Transmission/Settings/PayloadSecurity/Signature/HashAlgorithm", "Name");
        // Names must match exactly, including case and hyphen.
        if (!hashAlgorithm.equals("SHA-1") &&
            !hashAlgorithm.equals("SHA-256") &&
            !hashAlgorithm.equals("SHA-384") &&
            !hashAlgorithm.equals("SHA-512") )
        {
          throw new Exception("Unsupported hashing algorithm.");
        }

        this.signingCertFile = getParamValue("/InSituTestRequest/Transmission/Settings/PayloadSecurity/Signature/SigningCertificate", "Filename");
      }

      // MDN settings
      try
      {
        mdnSigned = As2Util.toBoolean( getParamValue("/InSituTestRequest/Transmission/Settings/MDN", "Signed"), false );
        if ( mdnSigned )
        {
          mdnSigningCertFile = getParamValue("/InSituTestRequest/Transmission/Settings/MDN/SigningCertificate", "Filename");

          if (!signed)
          {
            // The MDN can be signed when the original file isn't. The hash algorithm is then
            // taken from the MDN settings.
            hashAlgorithm = getParamValue("/InSituTestRequest/Transmission/Settings/MDN/HashAlgorithm", "Name");
          }
        }

        mdnSync = As2Util.toBoolean( getParamValue( "/InSituTestRequest/Transmission/Settings/MDN", "Sync" ), false );

        // This is cleared only if something in the block throws. Missing MDN settings read as
        // empty strings and do not clear it.
        mdnEnabled = true;
      }
      catch (Exception ex)
      {
        mdnEnabled = false;
      }

      // Read receipt delivery option
      if ( mdnEnabled && !mdnSync )
      {
        try
        {
          String receiptdelivery = getParamValue("/InSituTestRequest/Transmission/Settings/MDN", "Receipt-Delivery-Option");
          if ( receiptdelivery.equals("") )
          {
            logMessage("Error: No Receipt-Delivery-Option for async MDN.\r\n");
            httpsReceipt = false;
          }
          else
          {
            logMessage("ReceiptDeliveryOption in test case: " + receiptdelivery + "\r\n");
            // The match is case-insensitive, so any option containing "https" selects an HTTPS
            // receipt. For a sync MDN this block is skipped and httpsReceipt stays false.
            httpsReceipt = receiptdelivery.toUpperCase().indexOf("HTTPS")!=-1;
          }
        }
        catch (Exception e)
        {
        }
      }


      //
      // Read headers (the '-To' and '-From' header fields). They have different names depending on the
      // transport protocol used.
      //
      if ( protocol.equals("AS2") )
      {
        this.as2From = getParamValue("/InSituTestRequest/Transmission/Settings/Headers", "AS2-From");
        this.as2To = getParamValue("/InSituTestRequest/Transmission/Settings/Headers", "AS2-To");
      }
      else if ( protocol.equals("AS1") )
      {
        this.as2From = getParamValue("/InSituTestRequest/Transmission/Settings/Headers", "AS-From");
        this.as2To = getParamValue("/InSituTestRequest/Transmission/Settings/Headers", "AS-To");
      }

      logMessage("AS2From: " + as2From + "; AS2To: " + as2To + "\r\n");

      //
      // Read instructions. These instructions are processed by the appropriate methods.
      //
      parser.moveTo( "/InSituTestRequest/Instructions" );
      count = parser.total();

      for ( int i=1; i<=count; i++ )
      {
        xpath = "/InSituTestRequest/Instructions/[" + i + "]";

        // Only instructions for this participant are read. Among matching instructions of one
        // kind, later ones overwrite earlier ones.
        if ( getParamValue(xpath, "ParticipantID").equals(this.participantId) )
        {
          parser.moveTo( xpath );

          if ( parser.currentName().equals("Send") )
          {
            if ( isOriginator && getParamValue(xpath, "DataType").equals("Payload") )
            {
              sendInstructions = parseSend(xpath);
            }
            if ( isRecipient && getParamValue(xpath, "DataType").equals("MDN") )
            {
              sendInstructionsMdn = parseSend(xpath);
            }
          }
          else if ( parser.currentName().equals("Receive") )
          {
            if ( isOriginator && getParamValue(xpath, "DataType").equals("MDN") )
            {
              receiveInstructionsMdn = parseReceive(xpath);
            }
            // findValue reads the current position, which the calls above left on xpath.
            if ( isRecipient && findValue("DataType").equals("Payload") )
            {
              receiveInstructions = parseReceive(xpath);
            }
          }
          else if ( parser.currentName().equals("EvaluateTest") )
          {
            evaluateInstructions = parseReport(xpath);
          }
        }
      }

      logMessage("XML was successfully parsed.\r\n");
    }
    catch (Exception e)
    {
      logMessage("ERROR:\r\n***BEGIN ERROR***\r\n" +
                 As2Util.errorMessage(e) + As2Util.errorDetail(e) + "\r\n" +
                       "***END ERROR***\r\n");
    }
  }


  public void sendUploads( OutboundMessage om, String error )
  {
    if (sendInstructions.uploads != null)
    {
      for (int i = 0; i < sendInstructions.uploads.size(); i++ )
      {
        sendInstruction(om, error, (UploadInstructions) sendInstructions.uploads.get(i), false);
      }
    }
  }

  public void sendReport( OutboundMessage om, String error )
  {
    sendInstruction(om, error, sendInstructions.report, false);
    if (sendInstructions.transportUpload != null)
    {
      sendInstruction(om, error, sendInstructions.transportUpload, false);
    }
  }



  /**
   * After sending all the payloads, this method has to be called to execute all
   * instructions. It moves (copies) the response files to output directory and
   * then moves the .xml file from its current location to the archive directory.
   */
  public void finishSend( OutboundMessage om, String error )
  {
    // Reliability tests defer everything until the poll count reaches maxPollCount. For example,
    // a count of 14 writes nothing and keeps the test file, and 15 writes the results and
    // archives the file.
    if (!isReliability() || getPollCount()>=maxPollCount)
    {
      // Move all upload files to the output directory.
      if (sendInstructions.uploads != null)
      {
        for (int i = 0; i < sendInstructions.uploads.size(); i++)
        {
          sendInstruction(om, error, (UploadInstructions) sendInstructions.uploads.get(i), false);
        }
      }

      if (sendInstructions.transportUpload != null)
      {
        sendInstruction(om, error, sendInstructions.transportUpload, false);
      }

      // If there are results, show them
      sendInstruction(om, error, evaluateInstructions, false);

      // Move to archive directory.
      if ( As2Util.fileExists( filename ) )
      {
        logMessage( "Results of moving file: " + As2Util.moveFile( filename, archiveDir ) );
      }
    }
  }

  public void finishReceive( OutboundMessage om, String error )
  {
    // Unlike finishSend, an empty error also ends a reliability test here. The test file is then
    // recorded in the .dat file before being archived.
    if (!isReliability() || error.length() == 0 || getPollCount()>=maxPollCount)
    {
      if ( isReliability() )
      {
        InsituPoll.appendToDatFile( filename );
      }

      // Process the mdn instruction
      if (mdnEnabled && receiveInstructionsMdn != null)
      {
        sendInstruction(om, error, receiveInstructionsMdn.mdnReport, true);
        sendInstruction(om, error, receiveInstructionsMdn.transportUpload, true);
        if (receiveInstructionsMdn.signatureVerify != null)
        {
          sendInstruction( om, error, receiveInstructionsMdn.signatureVerify, false );
        }
      }

      // If there are results, show them
      sendInstruction(om, error, evaluateInstructions, false);

      // Move to archive directory. An async MDN case was archived already when it was found.
      if ( As2Util.fileExists( filename ) )
      {
        logMessage( "Results of moving file: " + As2Util.moveFile( filename, archiveDir ) );
      }

    }
  }


  /**
   * Configures the inbound message with the output directory and the log options.
   * @param ib
   */
  public void configureInbound( InboundMessage ib, String error )
  {
    ib.setDirectory( getOutputDir() );
    ib.config( "logoptions=request|status" );
  }

  /**
   * Writes the status and upload files for an inbound message to the output directory.
   */
  public void handleInbound( InboundMessage ib, String errmsg ) throws As2Exception
  {
    UploadInstructions upload;
    String statusid = "";

    logMessage("After-parse report. Message: " + errmsg+"\r\n");
    ReceiveInstructions inst = receiveInstructions;
    if (inst == null)
    {
      return;
    }

    // The status file is written which is used for the test evaluator.
    if (shouldProcess(inst.mdnReport, true))
    {
      String statusFile = As2Util.combinePath( getOutputDir(), inst.mdnReport.responseId + ".sts" );
      String tempFile = statusFile + ".tmp";
      // Files are written under a .tmp name and then moved over the final name, so the final name
      // appears only after the content has been written. This status file is empty and has no
      // _P/_N suffix.
      FileProcessor.writeText( context, tempFile, "", false );
      moveFile( tempFile, statusFile, true );
    }

    // True when there is no error message.
    boolean noError = As2Util.isEmpty( errmsg );

    // Write the payload.
    upload = inst.payloadUploads.size() > 0 ? (UploadInstructions) inst.payloadUploads.get(0) : null;
    if (upload != null && shouldProcess(upload, noError))
    {
      String outfile = As2Util.combinePath( getOutputDir(), upload.responseId + ".uld" );
      String tempFile = As2Util.combinePath( getOutputDir(), upload.responseId + ".wip" );

      // In-memory payload bytes take precedence. Otherwise the received file itself is moved, so
      // it leaves its original location.
      if ( ib.getPayloadBytes()!=null && ib.getPayloadBytes().length>0 )
      {
        FileProcessor.writeBytes( context, tempFile, ib.getPayloadBytes(), false );
        moveFile( tempFile, outfile, true );
      }
      else if ( ib.getFileName()!=null && ib.getFileName().length()>0 )
      {
        moveFile( As2Util.combinePath( ib.getDirectory(), ib.getFileName() ), outfile, true );
      }
    }

    upload = receiveInstructions.transportUpload;
    // The transport upload, when asked for, is written whatever its requirement and whether or not
    // there was an error.
    String outfile;
    if (upload != null)
    {
      outfile = As2Util.combinePath( getOutputDir(), upload.responseId+".uld" );
      String requestFile = ib.getRequestPath() + ".req";
      moveFile( requestFile, outfile, true );
    }

    // Write the other uploads, if any, to the output directory.
    if (inst.payloadUploads.size() > 1)
    {
      // Extra parts are written only when the part count is exactly one less than the number of
      // payload uploads, because upload 0 is the main payload. For example, 3 uploads expect 2
      // parts, and upload j takes part j-1. On any other count no part files are written and
      // nothing is logged.
      if (ib.getPartCount() == inst.payloadUploads.size() - 1)
      {
        int j = 1;
        for (j = 1; j < inst.payloadUploads.size(); j++)
        {
          upload = (UploadInstructions)inst.payloadUploads.get(j);

          if (shouldProcess(upload, noError))
          {
            outfile = As2Util.combinePath( getOutputDir(), upload.responseId + ".uld" );
            moveFile( As2Util.combinePath( ib.getDirectory(), ib.getPartFile(j - 1) ), outfile, true );
          }
        }
      }
    }

    // Write optional evaluation files
    if (shouldProcess(inst.encryptionVerify, noError))
    {
      // When the message carries no encryption type, no status file is written at all, not even a
      // failing one.
      if (!As2Util.isEmpty( ib.config("EncryptionType") ))
      {
        // Pass means bit 0x1 of the status is clear. The file is named responseId plus "_P" or
        // "_N", for example "R7_P.sts". It is empty on a pass and holds errmsg on a fail.
        boolean status = (ib.getStatus() & 1) == 0;
        String statusStr = status?"_P":"_N";
        statusid = inst.encryptionVerify.responseId + statusStr;

        String statusFile = As2Util.combinePath( getOutputDir(), statusid + ".sts" );
        String tempFile = statusFile + ".tmp";
        FileProcessor.writeText( context, tempFile, (status?"":errmsg), false );
        moveFile( tempFile, statusFile, true );
      }
    }

    if (shouldProcess(inst.signatureVerify, noError))
    {
      if (!As2Util.isEmpty( ib.config("SignatureType") ))
      {
        // Both bits of mask 0xc must be clear for the signature check to pass.
        boolean status = (ib.getStatus() & 0xc) == 0;
        String statusStr = status?"_P":"_N";
        statusid = inst.signatureVerify.responseId + statusStr;
        String statusFile = As2Util.combinePath( getOutputDir(), statusid + ".sts" );
        String tempFile = statusFile + ".tmp";
        FileProcessor.writeText( context, tempFile, (status?"":errmsg), false );
        moveFile( tempFile, statusFile, true );
      }
    }

    if (shouldProcess(inst.compressionVerify, noError))
    {
      if (ib.getDecompressed() != 0) // Decompressed
      {
        // Bit 0x2 of the status decides the compression result. The file is only written when the
        // message was decompressed.
        boolean status = ( ib.getStatus() & 2) == 0;
        String statusStr = status?"_P":"_N";
        statusid = inst.compressionVerify.responseId + statusStr;

        // The status id is used as the response file name.
        String statusFile = As2Util.combinePath( getOutputDir(), statusid + ".sts" );
        String tempFile = statusFile + ".tmp";
        FileProcessor.writeText( context, tempFile, (status?"":errmsg), false );
        moveFile( tempFile, statusFile, true );
      }
    }

    // Evaluates the Content-Disposition of each mime part against the expected payload file name.
    InSituInstructions verInst;
    // Entries can be null when the Verify was addressed to another participant. shouldProcess
    // skips those.
    for (int i = 0; i < inst.dispositionVerifies.size(); i++)
    {
      verInst = (InSituInstructions) inst.dispositionVerifies.get(i);
      if (shouldProcess(verInst, noError))
      {
        boolean result = true;
        String expectedfile = (String) payloadFiles.get(i);
        String rcvdfile = "";
        try
        {
          // Entry 0 of dispositionVerifies is compared with the main file and entry i with part
          // i-1. Their order follows the Verify elements in the test case. The code also requires
          // no more entries than payloadFiles.
          rcvdfile = (i == 0) ?
                    As2Util.getFileName( context, ib.getFileName() )
                  : As2Util.getFileName( context, ib.getPartFile(i-1) );
        }
        catch (Exception e)
        {
          throw new As2Exception(As2Util.errorMessage(e));
        }

        if (!expectedfile.equals(rcvdfile))
        {
          result = false;
        }

        String msg = "Expected " + expectedfile + "; received " + rcvdfile;
        String statusStr = result ?"_P":"_N";
        statusid = verInst.responseId + statusStr;

        // The status id is used as the response file name.
        String statusFile = As2Util.combinePath( getOutputDir(), statusid + ".sts");
        String tempFile = statusFile + ".tmp";
        FileProcessor.writeText( context, tempFile, (result?"":msg), false );

        moveFile( tempFile, statusFile, true );
      }
    }
  }

  /**
   * Handles outgoing message actions with the MDN.
   * @param ib
   * @param mdnError
   * @param error
   * @throws As2Exception
   */
  public void handleOutbound( InboundMessage ib, String mdnError, String error ) throws As2Exception
  {
    // True means no failure was reported while sending the MDN.
    boolean noError = As2Util.isEmpty(mdnError);
    boolean isMdnSuccess = ib.getStatus() == 0;

    SendInstructions sendIns = sendInstructionsMdn;

    UploadInstructions upload;

    if (sendIns != null)
    {
      //
      // The status file is written.
      //
      if (sendIns.report != null &&
           (!noError || (sendIns.report.requirement != requirementWhenFailed)) )
      {
        // The suffix reflects the sending result. The body is empty on a pass and holds the
        // failure text otherwise.
        String statusFile = As2Util.combinePath( getOutputDir(), sendIns.report.responseId + (noError?"_P":"_N") + ".sts" );
        String tempFile = statusFile + ".tmp";
        FileProcessor.writeText( context, tempFile, (noError?"":mdnError), false );
        moveFile( tempFile, statusFile, true );
      }

      // Write the MDN
      if (sendIns.transportUpload != null &&
           (!noError || (sendIns.transportUpload.requirement != requirementWhenFailed)) )
      {
        try
        {
          String outfile = As2Util.combinePath( getOutputDir(), sendIns.transportUpload.responseId + ".uld" );
          ByteArrayOutputStream bo = new ByteArrayOutputStream();

          // The output starts with the formatted request line and CRLF in US-ASCII, followed by
          // the message bytes. A failure here is logged and no file is written.
          bo.write( As2Util.toBytes( As2Utils.formatLine( FileProcessor.getRequest(context) ) + "\r\n", "US-ASCII" ) );
          bo.write(ib.getMessageBytes());

          String tempFile = outfile+ ".tmp";
          FileProcessor.writeBytes( context, tempFile, bo.toByteArray(), false );

          moveFile( tempFile, outfile, true );
          bo.close();
        }
        catch (Exception e)
        {
          logMessage("ERROR:\r\n***BEGIN ERROR***\r\n" +
                     As2Util.errorMessage(e) + As2Util.errorDetail(e) + "\r\n" +
                           "***END ERROR***\r\n");
        }
      }

      // Optionally, write out message parts
      if (sendIns.uploads != null)
      {
        for (int i = 0; i < sendIns.uploads.size(); i++)
        {
          upload = (UploadInstructions) sendIns.uploads.get(i);
          if (!noError || upload.requirement != requirementWhenFailed)
          {
            String outfile = As2Util.combinePath( getOutputDir(), upload.responseId + ".uld" );
            String tempFile = outfile + ".tmp";
            // Every upload gets the complete message bytes, not individual parts.
            FileProcessor.writeBytes( context, tempFile, ib.getMessageBytes(), false );
            moveFile( tempFile, outfile, true );
          }
        }
      }
    }

    // Write the test result. If there are no results, evaluateInstructions is null.
    if (evaluateInstructions != null)
    {
      // A pass requires both a successful MDN send and an inbound status of 0. On a fail the
      // message lists each reason that applies.
      boolean passed = noError && isMdnSuccess;
      String msg = "";

      if (!passed)
      {
        msg += "Receive failed: " + error + "\r\n";
      }

      if (!noError)
      {
        msg += "Send MDN failed: " + mdnError + "\r\n";
      }

      String statusStr = passed ?"_P":"_N";
      String evalid = evaluateInstructions.responseId + statusStr;

      // The evalid is used as the response file name.
      String evalFile = As2Util.combinePath( getOutputDir(), evalid + ".sts");
      String evalFileTmp = evalFile + ".tmp";
      FileProcessor.writeText( context, evalFileTmp, (passed?"":msg), false );
      moveFile( evalFileTmp, evalFile, true );
    }
  }



  /**
   * Returns false for a null instruction, and for a WhenFailed instruction when noError says there
   * was no error. Every other case is processed, including requirement 0.
   */
  private boolean shouldProcess(InSituInstructions instruction, boolean noError)
  {
    if (instruction != null)
    {
      if (noError)
      {
        // Without an error, "WhenFailed" instructions are skipped.
        if (instruction.requirement == requirementWhenFailed)
        {
          return false;
        }
      }
    }
    else
    {
      // no instruction
      return false;
    }
    return true;
  }


  public void sendInstruction(OutboundMessage ob, String senderstatus, InSituInstructions instr, boolean isMdnInstruction)
  {
    try
    {
      String outfile = getOutputDir();

      // WhenFailed instructions produce nothing when senderstatus is empty, which means no error.
      if ( instr.requirement == requirementWhenFailed && As2Util.isEmpty( senderstatus ) )
      {
        return;
      }

      // This is the output file name. For responseId "R5" with equal, non-empty AS2 headers it is
      // "R5_send.uld" for an upload. For a status it becomes "R5_send_P.sts", or "R5_send_N.sts"
      // when senderstatus is non-empty. MDN status files get no _P/_N suffix.
      outfile = As2Util.combinePath( outfile, instr.responseId);

      // Adjusts the name so that if both machines write only to this directory, the behavior is
      // correct.
      if (as2From.equals(as2To) && !as2From.equals(""))
      {
        outfile += "_send";
      }

      if (instr instanceof UploadInstructions)
      {
        outfile += ".uld";
      }
      else if (isMdnInstruction)
      {
        outfile += ".sts";
      }
      else
      {
        outfile += As2Util.isEmpty(senderstatus) ? "_P.sts" : "_N.sts";
      }

      byte[] outputbytes = null;

      if (instr instanceof UploadInstructions)
      {
        if (isMdnInstruction)
        {
          // output MDN
          UploadInstructions upload = (UploadInstructions) instr;
          if (mdnSync)
          {
            if (upload.format == formatTransport)
            {
              outputbytes = ob.getMessageBytes();
            }
            else
            {
              outputbytes = ob.getMessageBytes();
            }
          }
          else
          {
            // Write async mdns. Add the mdn status line.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // For an async MDN in transport format the status line is written before the message
            // bytes. A sync MDN gets the message bytes alone in either format.
            if (upload.format == formatTransport)
            {
              bo.write( As2Util.toBytes(ob.getStatusLine(), "US-ASCII") );
            }
            bo.write(ob.getMessageBytes());
            outputbytes = bo.toByteArray();
          }
        }
        else
        {
          // not mdn
          UploadInstructions upload = (UploadInstructions)instr;

          // Check for a request
          if ( upload.format == formatTransport )
          {
            // The request file is copied rather than moved, so it stays in place for later
            // uploads. If the file is missing, nothing is written.
            String requestFile = ob.getRequestPath() + ".req";
            if ( As2Util.fileExists( requestFile ) )
            {
              copyFile( requestFile, outfile );
            }
          }
          else
          {
            // Write the message part. Can be 1 or more.
            if (payloadFiles.size() > 1)
            {
              try
              {
                // multipartIndex is 1-based, so index 2 reads payloadFiles entry 1. An unset index
                // stays 0 and gives -1. Any failure in this block, including the copy, is ignored.
                int pfIndex = upload.multipartIndex -1;
                String path = (String)payloadFiles.get( pfIndex );

                // relative paths
                File file = new File( path );
                // A path that does not exist as given is resolved against the input directory.
                if ( !file.exists() )
                {
                  path = As2Util.combinePath( getInputDir(), path);
                }

                copyFile( path, outfile );
              }
              catch (Exception ex) { }
            }
            else
            {
              if ( ob.getPayloadBytes()!=null && ob.getPayloadBytes().length>0)
              {
                outputbytes = ob.getPayloadBytes();
              }
              else if (!As2Util.isEmpty( ob.getFileName() ) )
              {
                // The file is copied straight to its final name. outputbytes stays null so the
                // temp-file write below is skipped.
                copyFile(ob.getFileName(), outfile);
                outputbytes = null;
              }
            }
          }
        }
      }
      else
      {
        // Go ahead and write the status file
        outputbytes = As2Util.toBytes(senderstatus, "US-ASCII");
      }

      if (outputbytes != null)
      {
        String outfileTmp = outfile + ".tmp";
        FileProcessor.writeBytes( context, outfileTmp, outputbytes, false );
        moveFile( outfileTmp, outfile, true );
      }
    }
    catch ( Exception e )
    {
      logMessage("ERROR:\r\n***BEGIN ERROR***\r\n" +
                 As2Util.errorMessage(e) + As2Util.errorDetail(e) + "\r\n" +
                       "***END ERROR***\r\n");
    }
  }


  private void moveFile( String src, String dst, boolean del )
  {
    // Delete an existing target file, but not a directory
    File file = new File( dst );
    // Only a regular file at the target is deleted before the move. A directory at the target is
    // left untouched.
    if ( del && !file.isDirectory() && file.exists() )
    {
      file.delete();
    }

    // Move the file to output directory
    As2Util.moveFile( src, dst );
  }


  /**
   * Copies a source file to a target. If the target is a directory, the filename from the
   * source file is used to create a new file with the same name in the directory. An existing
   * target file is deleted first. The timestamp of the source is kept.
   */
  public void copyFile(String srcFileName, String targetFileName)
      throws RSBException, IOException
  {
    File srcFile = new File(srcFileName);
    File targetFile = new File(targetFileName);

    // isFile already implies exists. An existing regular file is deleted first, and a directory
    // target is kept and gets the source name appended.
    if (targetFile.isFile() && targetFile.exists())
    {
      targetFile.delete();
    }

    if (targetFile.isDirectory() && targetFile.exists())
    {
      targetFile = new File(targetFile, srcFile.getName());
    }

    long originalTimestamp = srcFile.lastModified();

    InputStream inputStream = null;
    OutputStream outputStream = null;
    // Stream errors propagate to the caller. The finally block still closes whichever streams were
    // opened.
    try
    {
      inputStream = new FileInputStream(srcFile);
      outputStream = new FileOutputStream(targetFile);
      byte[] buffer = new byte[1024];
      int cnt;
      // read returns -1 at end of file. The 1 KB buffer is reused, and only cnt bytes of each read
      // are written.
      while ((cnt = inputStream.read(buffer)) > 0)
      {
        outputStream.write(buffer, 0, cnt);
      }
    }
    finally
    {
      if (inputStream != null)
      {
        inputStream.close();
      }
      if (outputStream != null)
      {
        outputStream.close();
      }
    }

    // The timestamp is restored only after both streams are closed, because writing to the target
    // changes its modification time.
    targetFile.setLastModified(originalTimestamp);
  }


  /**
   * For simplifying logging to debug log.
   */
  private static void logTo(LogSink lis, String msg)
  {
    if (lis != null)
    {
      lis.Log("[InSitu.java] " + msg);
    }
  }


  /**
   * Given an inbound partner id and an outbound partner id, return the newest matching InSitu
   * test case from the request directory, or null.
   */
  static InSituTestCase findInSituFile(RSBContext ctx,
                     String remoteid, String localid,
                     boolean isClient,
                     InsituOpsBase operation)
  {
    return findInSituFileInDir( ctx, remoteid, localid,
                                isClient,
                                operation, operation.getRequestDir() );
  }

  static InSituTestCase findInSituFileInDir(RSBContext ctx,
                     String remoteid, String localid,
                     boolean isClient,
                     InsituOpsBase operation, String dir)
  {
    logTo(operation, "Looking for InSitu File from " + remoteid + ".\r\n");

    String[] list = ( new File(dir) ).list(new SuffixFilter(".xml"));

    long ts = 0;
    long ft;
    int n = -1;
    LogBuffer debugLogger = null;
    LogBuffer chosenLogger = null;

    InSituTestCase itc = null;
    for (int i = 0; i < list.length; i++)
    {
      debugLogger = new LogBuffer();
      try
      {
        String fname = As2Util.combinePath( dir, list[i] );
        // Each candidate is fully parsed, with logging captured in its own buffer. If parsing
        // stopped before the headers were read, they stay null, indexOf throws, and the catch
        // below logs that buffer.
        InSituTestCase candidate = new InSituTestCase( ctx, operation.participantId, operation.configDir, fname, debugLogger );

        String candidateRemoteId = isClient ? candidate.as2From : candidate.as2To;
        String candidateLocalId = isClient ? candidate.as2To : candidate.as2From;

        // This is a substring match: the candidate matches when its header appears anywhere inside
        // the given id. isClient swaps which header is checked against which id. An empty header
        // matches any id, because indexOf("") returns 0.
        if (remoteid.indexOf(candidateRemoteId) > -1 &&
            localid.indexOf(candidateLocalId) > -1)
        {
          File f = new File(fname);
          logTo(operation, "Timestamp is " + new Date(f.lastModified()) + ".\r\n");

          // Only a strictly newer modification time replaces the current match. On a tie the file
          // listed first wins.
          if ((ft = f.lastModified()) > ts)
          {
            ts = ft; // update the timestamp
            n = i; // remember the newest match
            itc = candidate;
            chosenLogger = debugLogger;
          }
        }
      }
      catch (Exception ex)
      {
        logTo(operation, "An InSitu error has occured. " + As2Util.errorMessage(ex) + "\r\n\r\nDebug info: \r\n" + debugLogger.log);
      }
    }

    if (n == -1)
    {
      return null;
    }

    String fname = As2Util.combinePath( dir, list[n] );
    logTo(operation, "Returning the file " + fname + ".\r\n");
    // The chosen file is moved out of the request directory, so a later search will not return it
    // again.
    As2Util.moveFile( fname, operation.getArchiveDir() );
    if ( chosenLogger != null )
    {
      operation.Log( chosenLogger.log );
    }
    // Parse-time logging went to the buffer. From here on messages go to the operation.
    itc.setListener(operation);
    return itc;
  }

  // These are the classes used to store test data.


  public class UploadInstructions extends InSituInstructions
  {
    public int format;
    public int multipartIndex;
  }

  /**
   * These inner classes are non-static, so instances are created only through a test case.
   * requirement stays 0 when the Requirement element is not recognised.
   */
  public class InSituInstructions
  {
    public int requirement;
    public String responseId;
  }

  public class ReceiveInstructions extends InSituInstructions
  {
    public InSituInstructions mdnReport = null;
    /**
     * Entry 0 is the main payload. Later entries map to received parts in order.
     */
    public Vector payloadUploads = new Vector();
    public UploadInstructions transportUpload = null;
    public InSituInstructions encryptionVerify = null;
    public InSituInstructions signatureVerify = null;
    public InSituInstructions compressionVerify = null;
    public Vector dispositionVerifies = new Vector();
  }

  public class SendInstructions
  {
    public InSituInstructions report = null;
    public Vector uploads = new Vector();
    public UploadInstructions transportUpload = null;
    public InSituInstructions reliabilityReport = null;
  }
}
