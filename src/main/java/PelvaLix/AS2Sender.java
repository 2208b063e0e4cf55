/*
 * Builds AS2 messages, posts them over HTTP and checks the receipts (MDNs) that come back. A send
 * runs through buildOutgoingStream, which picks the payload source and wraps any attachments into
 * a multipart body. It then settles the signature algorithm and MIC code, writes headerText, and
 * passes the body through SmimeProcessor when signing, encryption or compression is on.
 * processResponse then posts the stream and hands the reply to validateReceipt. Restartable sends
 * store body, headers, URL and an XML info file under an etag in restartDir and resume from the
 * byte count the server reports; asynchronous receipts enter through processRequest or processMdn
 * and are checked by verifyMdn. Fields such as messageId, originalMic, micAlgorithmCode and
 * headerText are written while building and read while verifying, so a message must be built
 * before its receipt is checked.
 */
package PelvaLix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.dgc.VMID;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Status callbacks received here are forwarded to a StatusListener when the constructor's status
 * object implements that interface. Request sending, header assembly, temp files and the property
 * dispatch fallback are reached through unqualified calls that are not defined in this class.
 */
public class AS2Sender extends SenderBase implements StatusReporter, HttpSender
{

   // -- Fields --
   protected byte[] originalMic = null;
   /**
    * Payload source; buildOutgoingStream reads its input stream first, then its file path, then
    * its byte array, taking the first one that is set.
    */
   public MessageBody data = new MessageBody();

   private String lastFrom = "";
   private String lastTo = "";
   protected boolean enabled = true;

   /**
    * Sent as AS2-From; buildOutgoingStream throws 651 when this is empty while as2FromHeader is
    * non-empty, and processMdn overwrites it from the receipt.
    */
   public String as2From = "";
   public String as2To = "";

   public String as2Version = "1.2";

   public String mdnTo = "";

   /**
    * Default options ask for a signed receipt with sha1 or md5; detectHashAlgorithm picks "sha1"
    * from this string because it appears before "md5".
    */
   public String mdnOptions = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1, md5";

   /**
    * Empty means a synchronous MDN is expected in the HTTP reply; a non-empty value makes the
    * receipt asynchronous, so validateReceipt stops expecting one in the reply unless a receipt is
    * explicitly required.
    */
   public String receiptDeliveryOption = "";

   /**
    * Filled by buildMultipart only when attachments exist; buildOutgoingStream clears it on every
    * build, and an empty value means the payload's own content type is sent.
    */
   public String multipartContentType = "";

   protected MdnResponse mdn = null;

   private static String logAllOption = "all";
   private static String logStatusOption = "status";
   private static String logErrorsOption = "errors";
   private static String logRequestOption = "request";
   private static String logPayloadOption = "payload";
   private static String logMdnOption = "mdn";
   private static String logEtagOption = "etag";

   /**
    * Matched by substring in isLogEnabled, so the default "all" enables every log category.
    */
   private String logOptions = logAllOption;
   public String signatureAlgorithm = "";

   protected LogSink logger = new LogSink();

   public String url = "";
   public String sslUrl = "";		
   /**
    * Stored as a canonical path ending in the file separator; when both this and
    * receiptDeliveryOption are set, each build saves verification data here for verifyMdn.
    */
   public String asyncMdnDir = "";

   /**
    * A non-empty value makes send() go through sendRestartable and keep the request files in this
    * directory.
    */
   public String restartDir = "";
   /**
    * 0 sends uncompressed and 1 compresses; setCompressionType rejects every other value.
    */
   public int compressionType = 0;

   /**
    * Attachment objects; any entry turns the payload into a multipart/related body in
    * buildMultipart, with the main data as the first part.
    */
   private Vector attachments = new Vector();

   public KeyCertificate signingCert = null;

   /**
    * Message id of the previous build; when the current id equals it, buildOutgoingStream renews
    * the local part so two posts do not share an id.
    */
   private String previousMessageId = "";
   /**
    * Name-safe form of the message id used for file names; set from computeMd5Id when hashLogNames
    * is on, otherwise by appendTemplateValue.
    */
   public String encodedMessageId = "";
   public String messageId = "";
   /**
    * When true, message ids used for log names and async info files are replaced by computeMd5Id
    * hashes.
    */
   private boolean hashLogNames = false;
   protected boolean messageIdCustom = false;
   private boolean binarySignature = false;

   /**
    * Parallel to headerValues: entry i of one belongs to entry i of the other, and putHeader keeps
    * both the same length.
    */
   private Vector headerNames = new Vector();
   private Vector headerValues = new Vector();

   public String subject = "";
   
   /**
    * Accumulates a trace of every build and every processResponse error; resetState does not clear
    * it.
    */
   protected String debugInfo = "";

   // -- Header Field Names --
   protected String as2FromHeader = "AS2-From";
   protected String as2ToHeader = "AS2-To";
   protected String as2VersionHeader = "AS2-Version";
   protected String ediintFeaturesHeader = "EDIINT-Features";

   // -- Encoding Options --
   protected boolean binaryEncoding = false;

   /**
    * Sized for exactly the sixteen names written by initStandardHeaders; adding a name there needs
    * a larger array.
    */
   private String[] standardHeaders = new String[16];

   /**
    * Header block for the next request, built by buildHeaderText and extended with content headers
    * during encoding; restartable sends replace it with the stored headers.
    */
   protected String headerText = "";
    /**
     * Identifier of a restartable send: the encoded AS2-To id, an underscore and the hex MIC; an
     * empty value makes sendRestartable start a new send.
     */
    private String etag = "";

	/**
	 * When true, a signed receipt verified only with the certificate carried in the response is
	 * accepted without the 532 error.
	 */
	private boolean acceptAnySignerCert = false;

   /**
    * Reused for every multipart build; buildMultipart clears its parts and releases it afterwards,
    * and resetState resets it.
    */
   private MimeMessage mimeBuilder = null;
   protected SmimeProcessor smime = null;
   /**
    * When non-empty, bufferStream spools the request body to a temp file in this directory instead
    * of memory.
    */
   private String encodeToTempDir = "";
   /**
    * Temp file created by bufferStream; processResponse and postToFile delete it and set it back
    * to null once the request is written.
    */
   private File tempFile = null;

   /**
    * Template for log file names; appendTemplateValue fills its %AS2To% and %MessageId% tokens.
    */
   private String logFilename = "%Timestamp%-sent";
   /**
    * Adds "Content-Transfer-Encoding: binary" to the inner content headers on S/MIME sends with a
    * single-part payload.
    */
   private boolean sendContentTransferEncoding = false;

   /**
    * Byte count of the last buffered body, used by postToFile to write Content-Length.
    */
   private long contentLength = 0;

   /**
    * Decides whether postToFile writes the HTTP request line and headers before the body, or only
    * the body while keeping the headers in messageHeaders.
    */
   private boolean includeHeaders = true;
   private String messageHeaders = "";

   private StatusListener listener;

   /**
    * 0 means no MIC, 1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6 sha-512, matching
    * setMicAlgorithmCode, setOriginalMic and getOriginalMic.
    */
   private int micAlgorithmCode = 0;

   /**
    * Capture buffers that stay null unless set; onTransferChunk copies sent chunks into
    * requestBuffer and onTransferData copies data and the trailer into requestLogBuffer.
    */
   protected ByteList requestBuffer = null;
   protected ByteList requestLogBuffer = null;
   
   /**
    * These directory and id values are only stored by getSetProperty under their InSitu and
    * Data-Dir names.
    */
   protected String inSituMyId = "";
   protected String inSituDataDir = "";
   protected String inSituRequestDir = "";
   protected String inSituLogDir = "";
   protected String inSituStatusDir = "";
   protected String inSituArchiveDir = "";
   protected String inSituPayloadDir = "";


   /**
    *
    *  Create a new, configured AS2Sender instance.
    *
    */
   public AS2Sender(Object statusInterface, Object additionalConfig)
   {
      // The base class receives both objects first; the status object is kept as listener only
      // when it implements StatusListener.
      super(statusInterface, additionalConfig);

      if (statusInterface instanceof StatusListener)
      { listener = (StatusListener) statusInterface; }

      // Shares the extra configuration with the MIME builder and the S/MIME processor so both
      // encode with the same settings.
      mimeBuilder = new MimeMessage(null, additionalConfig);

      smime = new SmimeProcessor(additionalConfig);
      // Every new instance starts with a fresh generated message id, so a send works without
      // setMessageId.
      generateMessageId();

      // Must run after field initialization because it copies the current AS2 header name fields
      // into the list.
      initStandardHeaders();

      configured = true;

      super.setHttpVersion("1.1");
      super.setUserAgent("EDI Integrator Component - www.vendor.example");
      // Requests a 256 KiB transfer buffer (1024 * 256 = 262144 bytes).
      super.setBufferSize(1024 * 256);
   };


   /**
    * Names in this list are skipped by the custom-header loop in buildHeaderText, because each is
    * written there directly, routed to a base setter by applyHeaderOverrides, or not meant to be
    * supplied by putHeader.
    */
   protected void initStandardHeaders()
   {
      int i = 0;

      this.standardHeaders[i++] = "Accept";
      this.standardHeaders[i++] = "From";
      this.standardHeaders[i++] = "Referer";
      this.standardHeaders[i++] = "Pragma";
      this.standardHeaders[i++] = "Date";
      this.standardHeaders[i++] = this.as2ToHeader;
      this.standardHeaders[i++] = this.as2FromHeader;
      this.standardHeaders[i++] = this.as2VersionHeader;
      this.standardHeaders[i++] = this.ediintFeaturesHeader;
      this.standardHeaders[i++] = "Subject";
      this.standardHeaders[i++] = "Message-Id";
      this.standardHeaders[i++] = "Disposition-Notification-To";
      this.standardHeaders[i++] = "Disposition-Notification-Options";
      this.standardHeaders[i++] = "Receipt-Delivery-Option";
      this.standardHeaders[i++] = "Host";
      this.standardHeaders[i++] = "Content-Length";
   };

   /**
    *
    *  Attempts to restore the Sender component instance to its initial
    *  state, so it can be re-used.
    *
    */
   public void resetState() throws AS2Exception
   {
      // Clears per-message state so the instance can send again; url, log options, attachments,
      // certificates, directories and debugInfo keep their values.
      super.reset();

      this.originalMic = null;

      this.data = new MessageBody();

      this.as2From = "";
      this.as2To = "";
      this.as2Version = "1.2";
      this.mdnTo = "";
      this.mdnOptions = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1, md5";
      this.receiptDeliveryOption = "";
      this.compressionType = 0;
      this.mdn = null;
      this.previousMessageId = "";
      this.signatureAlgorithm = "";
      // The id is cleared rather than regenerated, so setMessageId must be called before the next
      // send; otherwise the empty id is sent as-is, because buildOutgoingStream only regenerates
      // when the id equals the previous one.
      this.messageId = "";
      this.messageIdCustom = false;
      this.subject = "";
      this.etag = "";
      this.encodeToTempDir = "";

      this.setResultData(null);

      lastFrom = "";
      lastTo = "";
      headerNames = new Vector();
      headerValues = new Vector();
      // Resets the shared MIME builder so parts from an earlier multipart send cannot leak into
      // the next one.
      mimeBuilder.reset();
      sendContentTransferEncoding = false;

      includeHeaders = true;
      messageHeaders = "";
   };

   // -- Public Methods --

   /**
    * AS2From
    *
    *  The sender's AS2 Id.
    *
    *  The Sender component uses it to set the AS2-From HTTP header.
    *
    */
   public String getAs2From()
   {
      return as2From;
   }

   public void setAs2From(String As2Id)
   {
      as2From = As2Id;
   }

   /**
    * AS2To
    *
    *  The server's AS2 Id.  
    *
    *  The Sender component uses it to add the AS2-To HTTP header to the
    *  request sent to the server.
    *
    */
   public String getAs2To()
   {
      return as2To;
   }

   public void setAs2To(String As2Id)
   {
      as2To = As2Id;
   }

   /**
    *
    *  The version of the AS2 specification, sent in the AS2-Version header.
    *
    */
   public String getAs2Version()
   {
      return as2Version;
   }

   public void setAs2Version(String Version)
   {
      as2Version = Version;
   }

   /**
    * The compression type to use when posting the request.
    *
    */
   public int getCompressionType()
   {
      return compressionType;
   }

   public void setCompressionType(int CompressionType) throws AS2Exception
   {
      // Only 0 (no compression) and 1 (compress) are stored; for example 2 throws 511 and the
      // previous value stays in place.
      if (CompressionType == 0)
      {
         compressionType = CompressionType;
      }
      else if (CompressionType == 1)
      {
         compressionType = CompressionType;
      }
      else
      {
         throw new AS2Exception(511, "Unsupported compression format.");
      }
   }

   /**
    * The data to send to the server
    *
    */
   public MessageBody getData()
   {
      return this.data;
   }

   /**
    * The encryption algorithm; the payload is encrypted only when this is not empty.
    *
    */
   public String getEncryptionAlgorithm()
   {
      return smime.getEncryptionAlgorithm();
   }

   public void setEncryptionAlgorithm(String value)
   {
      smime.setEncryptionAlgorithm(value);
   }

   /**
    * A path to the log file currently being used.
    *
    */
   public String getLogPath()
   {
      return logger.getPath();
   }

   /**
    * Returns sslUrl while the log is active, url otherwise.
    *
    */
   public String getUrl()
   {
      if (this.logger.isActive())
      {
         return this.sslUrl;
      }
      else
      {
         return this.url;
      }
   }

   public void setUrl(String As2Url) throws AS2Exception
   {
      this.url = As2Url;
   }

   public void setSslUrl(String As2Url) throws AS2Exception
   {
      this.sslUrl = As2Url;
   }

   /**
    * Options affecting the behavior of the log file.
    *
    * This property specifies the options for the log file.  By default,
    * everything is logged.  If only a subset of the information is needed,
    * this property can be used to filter the levels.
    *
    * The following options can be combined in a comma-separated string:
    * <ul>
    * <li> Status:  Information about the status of the transmission. </li>
    * <li> Errors: Details of any errors that occurred </li>
    * <li> Request:  The HTTP request </li>
    * <li> Payload:  The payload </li>
    * <li> Mdn:  The received MDN </li>
    * <li> Etag:  The etag of a restartable send </li>
    * </ul>
    *
    */
   public String getLogOptions()
   {
      return logOptions;
   }

   public void setLogOptions(String Options)
   {
      logOptions = Options;
   }

   /**
    * Returns false while the logger is inactive; otherwise the category is enabled when logOptions
    * contains "all" or the option name. Matching is a case-sensitive substring search, so
    * "status,errors" enables the .log and .err writes but not the .req or .mdn files.
    */
   protected boolean isLogEnabled(String option)
   {
      if (!logger.isActive())
      {
         return false;
      }

      return (logOptions.indexOf(logAllOption) != -1) || (logOptions.indexOf(option) != -1);
   }

   /**
    *
    *  The directory holding the files used to verify asynchronous MDNs.
    *
    */
   public String getAsyncMdnDir()
   {
      return asyncMdnDir;
   }

   /**
    * Sets the directory used to store information for processing AsyncMDNs,
    * creating it when it does not exist. An empty value clears it.
    *
    */
   public void setAsyncMdnDir(String DirPath) throws AS2Exception
   {
      // Clearing first means an empty argument or a failure below leaves no directory configured.
      asyncMdnDir = "";

      if (DirPath.equals(""))
      {
         return;
      }

      try
      {
         // The canonical form resolves relative parts, so later checks in verifyMdn compare
         // against a stable prefix.
         this.asyncMdnDir = (new File(DirPath)).getCanonicalPath();

         // Guarantees the stored value ends with the separator, so "/data/mdn" is kept as
         // "/data/mdn/".
         if (!asyncMdnDir.endsWith("" + File.separatorChar))
         {
            asyncMdnDir += File.separatorChar;
         }

         // Missing directories, including missing parents, are created here.
         if (!(new File(asyncMdnDir)).exists())
         {
            (new File(asyncMdnDir)).mkdirs();
         }
      }
      catch (Exception e)
      {
         // Any failure, such as an invalid path, is reported as AS2Exception 614 with the cause's
         // description.
         throw new AS2Exception(614, (AS2Exception.describe(e)));
      }
   }

   /**
    * ReceiptDeliveryOption
    *
    * The URL where the server will deliver an asynchronous MDN.
    *
    *
    */
   public String getReceiptDeliveryOption()
   {
      return receiptDeliveryOption;
   }

   public void setReceiptDeliveryOption(String ReceiptUrl)
   {
      receiptDeliveryOption = ReceiptUrl;
   }

   /**
    * MDNOptions
    *
    *  Options for the MDN, sent in the Disposition-Notification-Options header.
    *
    *  A plain algorithm name ("sha1", "sha-1", "md5", "sha-256", "sha-384",
    *  "sha-512" or "sha-224") is expanded to a full options string requesting
    *  a signed receipt with that algorithm.
    *
    */
   public String getMdnOptions()
   {
      return mdnOptions;
   }

   public void setMdnOptions(String InputOptions)
   {
      // Only an exact, case-insensitive algorithm name is expanded; "SHA-256" becomes the full
      // options string with micalg sha-256, while "sha256" or any other text is stored verbatim as
      // the options.
      String options = InputOptions;

      if (options.toLowerCase().equals("sha1") || options.toLowerCase().equals("sha-1"))
      {
         options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1";
      }
      else if (options.toLowerCase().equals("md5"))
      {
         options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, md5";
      }
      else if (options.toLowerCase().equals("sha-256"))
      {
         options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256";
      }
      else if (options.toLowerCase().equals("sha-384"))
      {
         options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-384";
      }
      else if (options.toLowerCase().equals("sha-512"))
      {
         options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-512";
      }
      else if (options.toLowerCase().equals("sha-224"))
      {
         options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-224";
      }

      mdnOptions = options;
   }
      
   /**
    *
    *  The value of the Disposition-Notification-To header; an MDN is
    *  requested when it is not empty.
    *
    */
   public void setMdnTo(String value)
   {
      mdnTo = value;
   }

   /**
    *
    * The message id of the outgoing message.
    *
    * An empty value generates a new id. A value starting with '@' generates a
    * new id whose part after '@' is the rest of the value, with special
    * characters replaced by '_'. Any other value is used as given.
    *
    */
   public String getMessageId()
   {
      return messageId;
   }

   public void setMessageId(String MessageId)
   {
      // Each branch ends with messageIdCustom reflecting whether the caller's value was kept
      // verbatim.
      messageIdCustom = false;

      if (MessageId.equals(""))
      {
         // An empty value renews the local part of the current id and keeps its domain part.
         regenerateMessageId();
      }
      else if (MessageId.startsWith("@"))
      {
         // For example "@a.b c" gives the domain "a_b_c": every listed separator, bracket, quote
         // and whitespace character becomes an underscore.
         String domain = MessageId.substring(1);

         char[] charsToRemove = new char[]{ '"', '(', ')', '<', '>', '[', ']', ':', ';', '@', ',', '.', ' ', '\t', '\r', '\n' };

         for (int idx = 0; idx < charsToRemove.length; idx++)
            domain = domain.replace(charsToRemove[idx], '_');

         // The placeholder local part "x" is only there so regenerateMessageId finds an '@' and
         // replaces "x" with a generated value.
         this.messageId = "x" + "@" + domain;
         regenerateMessageId();
      }
      else
      {
         // Any other value, with or without angle brackets, is sent as given inside the Message-Id
         // brackets.
         this.messageId = MessageId;
         messageIdCustom = true;
      }
   }

   public void setOriginalMic(String originalMic) throws AS2Exception
   {
      // An empty string drops the stored MIC but leaves micAlgorithmCode as it was.
      if (originalMic.equals("")) {
         this.originalMic = null;
      } else {

         // The value is split on CR and LF, and each line must end with ", algorithm"; the last
         // line processed wins. For example "abc=, sha1\r\n" stores the bytes of "abc=" and code
         // 1.
         StringTokenizer lines = new StringTokenizer(originalMic, "\r\n");
         while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            if (line.endsWith(", sha1")) {
               micAlgorithmCode = 1;
               this.originalMic = StringBytes.getBytes(line.substring(0, line.toLowerCase().indexOf(", sha1")));
            } else if (line.endsWith(", sha-1")) {
               micAlgorithmCode = 1;
               this.originalMic = StringBytes.getBytes(line.substring(0, line.toLowerCase().indexOf(", sha-1")));
            } else if (line.endsWith(", md5")) {
               micAlgorithmCode = 2;
               this.originalMic = StringBytes.getBytes(line.substring(0, line.toLowerCase().indexOf(", md5")));
            } else if (line.endsWith(", sha-256")) {
               micAlgorithmCode = 4;
               this.originalMic = StringBytes.getBytes(line.substring(0, line.toLowerCase().indexOf(", sha-256")));
            } else if (line.endsWith(", sha-384")) {
               micAlgorithmCode = 5;
               this.originalMic = StringBytes.getBytes(line.substring(0, line.toLowerCase().indexOf(", sha-384")));
            } else if (line.endsWith(", sha-512")) {
               micAlgorithmCode = 6;
               this.originalMic = StringBytes.getBytes(line.substring(0, line.toLowerCase().indexOf(", sha-512")));
            } else if (line.endsWith(", sha-224")) {
               micAlgorithmCode = 3;
               this.originalMic = StringBytes.getBytes(line.substring(0, line.toLowerCase().indexOf(", sha-224")));
            } else {
               String message = "Unrecognized or absent hashing algorithm name in MIC value " + line;
               throw new AS2Exception(524, message);
            }
         }
      }

   }

   /**
    * Rebuilds the text setOriginalMic accepts: "abc=" with code 4 gives "abc=, sha-256\r\n". A
    * null MIC gives an empty string, and code 0 gives the bare MIC with no suffix or line break.
    */
   public String getOriginalMic()
   {
      String result = "";

      if (this.originalMic != null)
      {
         result += StringBytes.toText(this.originalMic);

         if (micAlgorithmCode == 2)
         {
            result += ", md5" + "\r\n";
         }
         else if (micAlgorithmCode == 1)
         {
            result += ", sha1" + "\r\n";
         }
         else if (micAlgorithmCode == 4)
         {
            result += ", sha-256" + "\r\n";
         }
         else if (micAlgorithmCode == 5)
         {
            result += ", sha-384" + "\r\n";
         }
         else if (micAlgorithmCode == 6)
         {
            result += ", sha-512" + "\r\n";
         }
         else if (micAlgorithmCode == 3)
         {
            result += ", sha-224" + "\r\n";
         }
      }

      return result;
   }

   /**
    * Certificate used to verify the signature of a received receipt.
    *
    */
   public void setSigningCert(KeyCertificate cert)
   {
      signingCert = cert;
   }

   public MdnResponse getMdn()
   {
      return mdn;
   }

   /**
    *
    *  Takes an MDN and reads its AS2 ids and message id.
    *
    *
    */
   public void processMdn(MdnResponse Response)
   {
      // Stored before parsing so the logging in the error path below can read its headers and
      // body.
      mdn = Response;

      try
      {
         Vector mdnHeaders = new Vector();
         // Parses the raw header block into a list that HeaderUtil.valueOf can search by name.
         HeaderParser.parse(mdnHeaders, mdn.getHeaders());

         // The MDN travels in the opposite direction, so its AS2-From is our AS2-To.
         as2To = unquote(HeaderUtil.valueOf(mdnHeaders, as2FromHeader));
         // Both ids are unquoted because buildHeaderText quotes values that contain spaces, quotes
         // or backslashes.
         as2From = unquote(HeaderUtil.valueOf(mdnHeaders, as2ToHeader));
         messageId = mdn.getMessageId();
         // The hashed form matches the file name verifyMdn and the async info use when
         // hashLogNames is on.
         if (hashLogNames) encodedMessageId = computeMd5Id(messageId);
      }
      catch (Exception e)
      {
         // Logging opens lazily and only when url is set; with no url nothing is written and only
         // the exception reports the failure.
         if (!url.equals("") && !logger.isActive()) logger.open(this);

         if (logger.isActive())
         {
            String message = "Could not parse incoming message as an MDN: " + (AS2Exception.describe(e));

            if (isLogEnabled(logStatusOption)) logger.write(".log", message);
            if (isLogEnabled(logErrorsOption)) logger.write(".err", message);
            if (isLogEnabled(logMdnOption)) {
               logger.write(".mdn", mdn.getHeaders() + "\r\n");
               logger.write(".mdn", mdn.getBody());
            }
         }
         // Every parse failure is reported as 611 after logging, hiding the original exception
         // type from the caller.
         throw new AS2Exception(611, "Message was not a valid Message Disposition Notification.");
      }
      // A receipt that parsed but carried no message id is rejected with 611, since verifyMdn
      // needs the id to find the async info file.
      if (messageId == null || messageId.equals(""))
      {
         String message = "Could not parse Message Id in MDN.";

         if (!url.equals("") && !logger.isActive()) logger.open(this);

         if (isLogEnabled(logStatusOption)) logger.write(".log", message);
         if (isLogEnabled(logErrorsOption)) logger.write(".err", message);

         if (isLogEnabled(logMdnOption))
         {
            logger.write(".mdn", mdn.getHeaders() + "\r\n");
            logger.write(".mdn", mdn.getBody());
         }
         throw new AS2Exception(611, "Was not able to find a MessageId.");
      }
   }

   /**
    * The recipient certificates used for encryption.
    *
    */
   public Vector getRecipientCerts()
   {
      return smime.getRecipientCertificates();
   }

   /**
    * Lower-cased names, hyphen variants and the dotted numeric identifiers listed below are mapped
    * to one canonical name; for example "SHA256" becomes "sha-256", and any unknown value throws
    * 601 without changing the current setting.
    */
   public void setSignatureAlgorithm(String algorithm) throws AS2Exception {
      if (algorithm == null) algorithm = "";
      String name = algorithm.toLowerCase();

      if (name.equals("")) {
         this.signatureAlgorithm = "";
      } else if (name.equals("sha1") || name.equals("sha-1") || name.equals("1.3.14.3.2.26")) {
         this.signatureAlgorithm = "sha1";
      } else if (name.equals("md5") || name.equals("1.2.840.113549.2.5")) {
         this.signatureAlgorithm = "md5";
      } else if (name.equals("sha-256") || name.equals("sha256") || name.equals("2.16.840.1.101.3.4.2.1")) {
         this.signatureAlgorithm = "sha-256";
      } else if (name.equals("sha-384") || name.equals("sha384") || name.equals("2.16.840.1.101.3.4.2.2")) {
         this.signatureAlgorithm = "sha-384";
      } else if (name.equals("sha-512") || name.equals("sha512") || name.equals("2.16.840.1.101.3.4.2.3")) {
         this.signatureAlgorithm= "sha-512";
      } else if (name.equals("sha-224") || name.equals("sha224") || name.equals("2.16.840.1.101.3.4.2.4")) {
         this.signatureAlgorithm = "sha-224";
      } else {
         throw new AS2Exception(601, "Unsupported signature algorithm.");
      }

      // A non-empty algorithm also rewrites mdnOptions through setMdnOptions, so calling
      // setMdnOptions afterwards replaces the micalg requested here.
      if (this.signatureAlgorithm.length() > 0)
      {
         this.setMdnOptions(this.signatureAlgorithm);
      }
   }

   /**
    * The signing certificate (and its private key) to use when attempting to sign the outgoing request.
    *
    * The Sender component checks to make sure that the certificate has a private key.
    *
    */
   public KeyCertificate getSigningCert()
   {
      return smime.getSigningCertificate();
   }

   public void setSigningCertificate(KeyCertificate certificate) throws AS2Exception
   {
      // Null clears the signing certificate; a certificate without a private key is refused with
      // 223.
      if (certificate == null || certificate.hasPrivateKey())
      {
         smime.setSigningCertificate(certificate);
      }
      else
      {
			throw new AS2Exception(223, "SigningCert must have a private key.");
      }
   }

	public boolean isAcceptAnySignerCert()
	{
		return this.acceptAnySignerCert;
	}

	public void setAcceptAnySignerCert(boolean value)
	{
		this.acceptAnySignerCert = value;
	}

   /**
    * The subject for the outgoing request.
    *
    * This property/parameter sets the Subject header line in the headers sent to the server.
    *
    */
   public String getSubject()
   {
      return subject;
   }

   public void setSubject(String subject)
   {
      this.subject = subject;
   }

   /**
    *  A list of attachments, one for each attachment, stored as Attachment objects.
    *
    */
   public Vector getAttachments()
   {
      return attachments;
   }

   /**
    * The Etag to use when performing a restartable send.
    *
    */
   public String getEtag()
   {
      return this.etag;
   }

   public void setEtag(String etag)
   {
      this.etag = etag;
   }
   
   /**
    * Indicates whether to perform a restartable send.
    * Set this value to the directory where the Sender component should store request files.
    *
    */
   public void setRestartDir(String RestartDir)
   {
      this.restartDir = RestartDir;
   }

   /**
    * The base name for the log file.
    *
    * The default value is "%Timestamp%-sent".
    * The tokens %AS2To% and %MessageId% are resolved by appendTemplateValue.
    *
    */
   public String getLogFilename()
   {
      return logFilename;
   }

   public void setLogFilename(String Filename)
   {
      this.logFilename = Filename;
   }

   /**
    * Both halves come from separate VMID strings with ':' replaced by '_', so the result has the
    * form local@domain with no colons.
    */
   private void generateMessageId()
   {
      String localPart = (new VMID()).toString().replace(':', '_');
      String domain = (new VMID()).toString().replace(':', '_');

      messageId = localPart + "@" + domain;
      messageIdCustom = false;
   }

   // Renews the part before '@' and keeps the rest.
   private void regenerateMessageId()
   {
      try
      {
         String localPart = (new VMID()).toString().replace(':', '_');
         // When the id has no '@', indexOf returns -1, substring throws, and the catch below
         // generates a completely new id instead.
         messageId = localPart + messageId.substring(messageId.indexOf('@'));
         messageIdCustom = false;
      }
      catch (Exception e)
      { generateMessageId(); }
   }

   // Status events are passed on to the listener, if there is one.

   @Override
   public void onConnected(int statusCode, String description)
   {
      if (listener != null)
      {
         listener.onConnected(statusCode, description);
      }
   }

   @Override
   public void onDisconnected(int HTTPCode, String StatusLine)
   {
      if (listener != null)
      {
         listener.onDisconnected(HTTPCode, StatusLine);   
      }
   }

   @Override
   public void onStatus(int HTTPCode, String StatusLine)
   {
      if (listener != null)
      {
         listener.onStatus(HTTPCode, StatusLine);
      }
   }

   @Override
   public void onHeader(String Header, String headerValue)
   {
      if (listener != null)
      {
         listener.onHeader(Header, headerValue);
      }
   }

   @Override
   public void onEndTransfer(int direction)
   {
      if (listener != null)
      {
         listener.onEndTransfer(direction);
      }
   }

   @Override
   public void onStartTransfer(int direction)
   {
      if (listener != null)
      {
         listener.onStartTransfer(direction);
      }
   }

   public void setHeader(String name, String value)
   {
   }

   @Override
   public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] bytes)
   {
      if (listener != null)
      {
         listener.onTransfer(direction, bytesTransferred, percentDone, bytes);
      }
   }

   public void recordEntry(String issuer, String serial, String algorithm)
   {
   }

   public void reportWarning(String code, String message)
   {
   }

   // Transferred bytes are copied into the capture buffers when they are set.
   @Override
   public void onTransferData(byte[] bytes, boolean lastOnly)
   {
      // Data is copied into the log buffer before the base class handles it; on the final block
      // the trailer is appended so the buffer holds the full request.
      if (requestLogBuffer != null)
      {
         requestLogBuffer.append(bytes);

         if (lastOnly)
         {
            requestLogBuffer.append(this.getTrailer());
         }
      }

      super.onTransferData(bytes, lastOnly);
   }

   @Override
   public void onTransferChunk(int length, byte[] bytes)
   {
      // Only the chunk bytes are captured here; the chunk is still passed on to the base class for
      // sending.
      if (requestBuffer != null)
      {
         requestBuffer.append(bytes);
      }

      super.onTransferChunk(length, bytes);
   }

   /**
    * Matches case-insensitively and returns the first hit, so for entries "Date" and "date" the
    * earlier one wins; -1 means the header was not supplied.
    */
   public int indexOfHeader(String name)
   {
      for (int i = 0; i < headerNames.size(); i++)
      {
         if (name.equalsIgnoreCase((String) headerNames.elementAt(i)))
         {
            return i;
         }
      }

      return -1;
   }

   /**
    * Case-insensitive test against the sixteen names in standardHeaders.
    */
   private boolean isStandardHeader(String name)
   {
      for (int i = 0; i < standardHeaders.length; i++)
      {
         if (name.equalsIgnoreCase(standardHeaders[i]))
         {
            return true;
         }
      }
      return false;      
   }

   /**
    * These four standard headers are excluded from buildHeaderText's custom loop and applied
    * through the base setters instead, so a value given through putHeader still reaches the
    * request.
    */
   private void applyHeaderOverrides()
   {
      int i;

      i = indexOfHeader("Accept");
      if (i != -1)
      {
         setAccept( (String) headerValues.elementAt(i));
      }

      i = indexOfHeader("From");
      if (i != -1)
      {
         setFrom( (String) headerValues.elementAt(i));
      }

      i = indexOfHeader("Referer");
      if (i != -1)
      {
         setReferer( (String) headerValues.elementAt(i));
      }

      i = indexOfHeader("Pragma");
      if (i != -1)
      {
         setPragma( (String) headerValues.elementAt(i));
      }
   }

   /**
    * Build the list of headers as a string.
    */
   public String buildHeaderText()
   {
      // Produces the AS2 header block: identity, version, features, date, subject and message id,
      // then the receipt request headers, then every custom header that is not standard.
      String result = "";
      int dateIndex;

      // With an empty AS2-To header name, the AS2 identity, date, subject and Message-Id lines are
      // all left out.
      if (!as2ToHeader.equals(""))
      {
         // Ids containing spaces, backslashes or quotes are quoted and escaped; processMdn
         // reverses this with unquote.
         result += HeaderUtil.format(this.as2ToHeader, quoteIfNeeded(as2To));
         result += HeaderUtil.format(this.as2FromHeader, quoteIfNeeded(as2From));
         result += HeaderUtil.format(this.as2VersionHeader, this.as2Version);
         result += HeaderUtil.format(this.ediintFeaturesHeader, "multiple-attachments, AS2-Reliability");

         // A Date supplied through putHeader replaces the generated GMT date.
         dateIndex = indexOfHeader("Date");
         if (dateIndex == -1)
            result += HeaderUtil.format("Date", httpDate());
         else
            result += HeaderUtil.format("Date", (String) headerValues.elementAt(dateIndex));

         result += HeaderUtil.format("Subject", subject);

         // The stored id has no angle brackets, so they are added here; checkMdnDisposition strips
         // them again before comparing.
         result += HeaderUtil.format("Message-Id", "<" + messageId + ">");
      }
      // Disposition-Notification-To is passed to format even when empty; the options and delivery
      // headers follow only when a receipt is requested.
      result += HeaderUtil.format("Disposition-Notification-To", mdnTo);
      if (!mdnTo.equals(""))
      {
         result += HeaderUtil.format("Disposition-Notification-Options", mdnOptions);
         result += HeaderUtil.format("Receipt-delivery-option", receiptDeliveryOption);
      }
      // Custom headers keep the order in which putHeader first added them.
      for (int i = 0; i < headerNames.size(); i++) {
         if (!isStandardHeader((String) headerNames.elementAt(i))) {
            result += HeaderUtil.format( (String) (headerNames.elementAt(i)), ((String) headerValues.elementAt(i)));
         }
      }

      return result;
   }

   /**
    * An empty algorithm is taken from the micalg preference in mdnOptions, defaulting to "sha1";
    * the result is lower-cased either way.
    */
   private void resolveSignatureAlgorithm() {
      if (signatureAlgorithm.equals("")) {
         signatureAlgorithm = detectHashAlgorithm(mdnOptions, "sha1");
      }

      signatureAlgorithm = signatureAlgorithm.toLowerCase();
   }

   /**
    * Returns the supported hash name that appears earliest in the options text. For
    * "...micalg=optional, sha-256, sha1" "sha-256" starts before "sha1" and wins; null or empty
    * options give the default.
    */
   public static String detectHashAlgorithm(String signatureOptions, String defaultAlgorithm) {
      if (signatureOptions == null || signatureOptions.length() <= 0) return defaultAlgorithm;

      signatureOptions = signatureOptions.toLowerCase();

      int positionSha1 = signatureOptions.indexOf("sha1");
      // "sha-1" is searched only when "sha1" does not occur, and either form reports "sha1".
      if (positionSha1 < 0) positionSha1 = signatureOptions.indexOf("sha-1");
      int positionMd5 = signatureOptions.indexOf("md5");
      int positionSha256 = signatureOptions.indexOf("sha-256");
      int positionSha384 = signatureOptions.indexOf("sha-384");
      int positionSha512 = signatureOptions.indexOf("sha-512");
      int positionSha224 = signatureOptions.indexOf("sha-224");

      int lowest = positionSha1;
      // Integer.MAX_VALUE stands for "not found" so Math.min can only lower it to a real position.
      if (lowest == -1) lowest = Integer.MAX_VALUE;
      if (positionMd5 != -1) lowest = Math.min(lowest, positionMd5);
      if (positionSha256 != -1) lowest = Math.min(lowest, positionSha256);
      if (positionSha384 != -1) lowest = Math.min(lowest, positionSha384);
      if (positionSha512 != -1) lowest = Math.min(lowest, positionSha512);
      if (positionSha224 != -1) lowest = Math.min(lowest, positionSha224);

      // When no name occurs, lowest stays Integer.MAX_VALUE, equals none of the positions, and the
      // final else returns defaultAlgorithm.
      if (lowest == -1) return defaultAlgorithm;

      else if (lowest == positionSha1) return "sha1";
      else if (lowest == positionMd5) return "md5";
      else if (lowest == positionSha256) return "sha-256";
      else if (lowest == positionSha384) return "sha-384";
      else if (lowest == positionSha512) return "sha-512";
      else if (lowest == positionSha224) return "sha-224";
      else return defaultAlgorithm;
   }

   /**
    * A MIC code is chosen only when the message is signed or a receipt with options is requested;
    * otherwise, or for an unknown name, the code stays 0 and no MIC is expected.
    */
   private void setMicAlgorithmCode() {
      micAlgorithmCode = 0;

      if (getSigningCert() != null || (!mdnTo.equals("") && !mdnOptions.equals("")))
      {
         String algorithmName = this.signatureAlgorithm.toLowerCase();

         if (algorithmName.equals("sha1")) {
            micAlgorithmCode = 1;
         } else if (algorithmName.equals("md5")) {
            micAlgorithmCode = 2;
         } else if (algorithmName.equals("sha-256")) {
            micAlgorithmCode = 4;
         } else if (algorithmName.equals("sha-384")) {
            micAlgorithmCode = 5;
         } else if (algorithmName.equals("sha-512")) {
            micAlgorithmCode = 6;
         } else if (algorithmName.equals("sha-224")) {
            micAlgorithmCode = 3;
         }
      }
   }

   /**
    * Log separator line combining a formatted timestamp with the raw millisecond clock value.
    */
   static String timestampLine() {
      return "" +
              "---TIMESTAMP " + Timestamps.now("EEE, d MMM yyyy HH:mm:ss z") +
              " [" + System.currentTimeMillis() + "]---\r\n";
   }

   /**
    * A new formatter is made per call and set to GMT, as HTTP Date headers require.
    */
   static String httpDate() {
      DateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
      fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
      return fmt.format(new java.util.Date());
   }

   /**
    * Checks the Disposition field in the receipt's report part and throws on any failure, error or
    * unaccepted warning; only then are the MIC and the original message id compared.
    */
   private void checkMdnDisposition(boolean expectedSignatureCorrect, boolean checkMessageId) throws AS2Exception
   {
      Vector mdnHeaders = new Vector();
      // Parses the report part of the receipt, not its HTTP headers, since Disposition and
      // Received-Content-MIC live there.
      HeaderParser.parse(mdnHeaders, mdn.getReport());

      String disposition = HeaderUtil.valueOf(mdnHeaders, "Disposition");
      String dispositionLowerCase = disposition.toLowerCase();

      // Positions are found in the lower-cased copy and applied to the original; both strings have
      // the same length, so the offsets line up.
      int index = dispositionLowerCase.indexOf("failed/");

      if (index != -1) {
         disposition = disposition.substring(index + "failed/".length());

         // The remaining text must match exactly, ignoring case, to get 600 or 601; any other
         // failure text becomes 602.
         if (disposition.equalsIgnoreCase("Failure: unsupported format"))
         {
            throw new AS2Exception(600, "MDN Error: Unsupported signing protocol");
         }
         else if (disposition.equalsIgnoreCase("Failure: unsupported MIC-algorithms"))
         {
            throw new AS2Exception(601, "MDN Error: Unsupported MIC algorithms");
         }

         throw new AS2Exception(602, "MDN Error: " + disposition);
      }

      index = dispositionLowerCase.indexOf("processed/error");

      if (index != -1) {
         // For "automatic-action/MDN-sent-automatically; processed/error: decryption-failed" the
         // remainder is "error: decryption-failed", which maps to 611.
         disposition = disposition.substring(index + "processed/".length());

         if (disposition.equalsIgnoreCase("Error: decryption-failed"))
         {
            throw new AS2Exception(611, "MDN Error: Decryption failed.");
         }
         else if (disposition.equalsIgnoreCase("Error: authentication-failed"))
         {
            throw new AS2Exception(612, "MDN Error: Authentication failed.");
         }
         else if (disposition.equalsIgnoreCase("Error: integrity-check-failed"))
         {
            throw new AS2Exception(613, "MDN Error: Could not verify content integrity.");
         }
         else if (disposition.equalsIgnoreCase("Error: unexpected-processing-error"))
         {
            throw new AS2Exception(614, "MDN Error: Unexpected processing error.");
         }

         throw new AS2Exception(615, "MDN Error: " + disposition);
      }

      // A processed/failure disposition is always rejected with 602.
      index = dispositionLowerCase.indexOf("processed/failure");

      if (index != -1) {
         disposition = disposition.substring(index + "processed/".length());

         throw new AS2Exception(602, "MDN Error: " + disposition);
      }

      index = dispositionLowerCase.indexOf("processed/warning");

      if (index != -1) {
         disposition = disposition.substring(index + "processed/".length());

         // Only duplicate-document passes; an authentication warning gives 621 and any other
         // warning gives 622.
         if (disposition.equalsIgnoreCase("Warning: duplicate-document"))
         {
          // A duplicate document is accepted; every other warning is an error.
         }
         else if (disposition.equalsIgnoreCase("Warning: authentication-failed, processing continued"))
         { 
            throw new AS2Exception(621, "MDN Warning: Authentication failed, processing continued by receiver.");
         }
         else
         {
            throw new AS2Exception(622, "MDN Warning: " + disposition);
         }
      }

      // A disposition that mentions no "processed" at all cannot be interpreted and is rejected
      // with 611.
      if (dispositionLowerCase.indexOf("processed") == -1) {
            throw new AS2Exception(611, "Unable to parse MDN. Disposition: " + disposition);
      }

      // The MIC is compared only when validateReceipt decided a signed receipt with micalg was
      // both requested and received.
      if (expectedSignatureCorrect)
      {
         String recvdMic = HeaderUtil.valueOf(mdnHeaders, "Received-Content-MIC");

         if (recvdMic.equals(""))
         {
            throw new AS2Exception(521, "A Message Integrity Check was requested, but not provided in the MDN.");
         }

         // The value is split at its first comma: "abc=, sha1" yields digest "abc=" and algorithm
         // "sha1".
         int comma = recvdMic.indexOf(',');

         if (comma == -1) {
            throw new AS2Exception(523, "Unable to parse Message Integrity Check.");
         }

         String algorithm = recvdMic.substring(comma + 1).trim().toLowerCase();
         String recvdDigest = recvdMic.substring(0, comma).trim();
         String digest = "<not calculated for this algorithm>";

         if (algorithm.equalsIgnoreCase("sha1") || algorithm.equalsIgnoreCase("sha-1")) {
            // The receipt's algorithm must equal the one recorded when the message was built; for
            // example a sha-256 receipt for a message built with code 1 throws 524 before any
            // digest is compared.
            if (originalMic == null || micAlgorithmCode != 1) {
               throw new AS2Exception(524, "Unexpected SHA1 hashing algorithm used. (Check MDNOptions.)");
            }

            digest = StringBytes.toText(originalMic);
         } else if (algorithm.equalsIgnoreCase("md5")) {
            if (originalMic == null || micAlgorithmCode != 2) {
               throw new AS2Exception(524, "Unexpected MD5 hashing algorithm used. (Check MDNOptions.)");
            }

            digest = StringBytes.toText(originalMic);
         } else if (algorithm.equalsIgnoreCase("sha-256")) {
            if (originalMic == null || micAlgorithmCode != 4) {
               throw new AS2Exception(524, "Unexpected SHA-256 hashing algorithm used. (Check MDNOptions.)");
            }

            digest = StringBytes.toText(originalMic);
         } else if (algorithm.equalsIgnoreCase("sha-384")) {
            if (originalMic == null || micAlgorithmCode != 5) {
               throw new AS2Exception(524, "Unexpected SHA-384 hashing algorithm used. (Check MDNOptions.)");
            }

            digest = StringBytes.toText(originalMic);
         } else if (algorithm.equalsIgnoreCase("sha-512")) {
            if (originalMic == null || micAlgorithmCode != 6) {
               throw new AS2Exception(524, "Unexpected SHA-512 hashing algorithm used. (Check MDNOptions.)");
            }

            digest = StringBytes.toText(originalMic);
         } else if (algorithm.equalsIgnoreCase("sha-224")) {
            if (originalMic == null || micAlgorithmCode != 3) {
               throw new AS2Exception(524, "Unexpected SHA-224 hashing algorithm used. (Check MDNOptions.)");
            }

            digest = StringBytes.toText(originalMic);
         } else {
            String message = "Unsupported " + algorithm + " hashing algorithm used.";
            throw new AS2Exception(524, message);
         }

         // The comparison is an exact string match of the trimmed received digest against the
         // stored MIC text.
         if (!digest.equals(recvdDigest)) {
            String message = "The Message Integrity Check returned by the server is incorrect." +
                    " Expected: " + digest +
                    "; Received : " + recvdDigest;
            throw new AS2Exception(522, message);
         }
      }

      // Brackets are removed from Original-Message-ID so it compares equal to the unbracketed id
      // kept in messageId.
      if (checkMessageId)
      {
         String origMsgId = HeaderUtil.valueOf(mdnHeaders, "Original-Message-ID");

         if (origMsgId.startsWith("<")) { origMsgId = origMsgId.substring(1); }
         if (origMsgId.endsWith(">")) { origMsgId = origMsgId.substring(0, origMsgId.length() - 1); }

         if (!origMsgId.equals(messageId)) {
            String message = "The Message ID returned by the server does not match." +
                    " Expected: " + messageId +
                    "; Received: " + origMsgId;
            throw new AS2Exception(522, message);
         }
      }
   }

   /**
    *
    *  Verify the MDN returned from the server is properly formatted, has the correct signature (as specified by AS2 spec),
    *  matches the payload that was sent, and returns without any errors from the server.
    *
    *
    */
   private void verifyReceipt(boolean receiptRequired) throws AS2Exception
   {
      // Signature checking is always allowed on this path; only the receiptRequired flag varies
      // between callers.
      validateReceipt(receiptRequired, false);
   }

   /**
    * Checks the signature first, then the disposition, and throws the first problem found; a
    * non-PKCS7 signature type throws at once, while other failures are held in nonFatalError so
    * the later steps can be skipped cleanly.
    */
   private void validateReceipt(boolean receiptRequired, boolean skipSignatureCheck) throws AS2Exception
   {
      AS2Exception nonFatalError = null;

      if (isLogEnabled(logMdnOption))
      {
         logger.write(".log", timestampLine());
         logger.write(".mdn", mdn.getHeaders() + "\r\n");
         logger.write(".mdn", mdn.getBody());
      }

      // A receipt is expected when the caller requires one, or when one was requested
      // synchronously (mdnTo set and no async delivery URL).
      boolean expectReceipt = (receiptRequired || (!mdnTo.equals("") && receiptDeliveryOption.equals("")));
      boolean expectSignedReceipt = (expectReceipt && mdnOptions.toLowerCase().indexOf("signed-receipt-protocol") != -1);
      // The MIC check needs a signed receipt that was both received and asked for, with a micalg
      // in the options, and is off when skipSignatureCheck is true.
      boolean expectedSignatureCorrect = !skipSignatureCheck && mdn.isSigned() && expectSignedReceipt &&
              (mdnOptions.toLowerCase().indexOf("signed-receipt-micalg") != -1);

      if (mdn.isSigned())
      {
         String mimeType = mdn.getSignatureType();

         // Both the standard and the x- prefixed PKCS7 signature types are accepted.
         if (!mimeType.equalsIgnoreCase("application/pkcs7-signature") && !mimeType.equalsIgnoreCase("application/x-pkcs7-signature"))
         {
            String message = "The receipt is signed with an unsupported signature format: " + mdn.getSignatureType();
            throw new AS2Exception(502, message);
         }

         try {
            MimeProcessor decoder = new MimeProcessor(this, componentKey,  new ByteArrayOutputStream(), true);
            Vector trustedCertificates = new Vector();

            // A configured signingCert is trusted first; otherwise the first encryption recipient
            // certificate is used, and with neither the decoder gets an empty list.
            if (signingCert != null)
               trustedCertificates.add(signingCert);
            else if (smime.getRecipientCertificates().size() > 0)
               trustedCertificates.add(smime.getRecipientCertificates().get(0));

            decoder.setCertificates(trustedCertificates);
            decoder.processStream(mdn.getHeaders(), new ByteArrayInputStream(mdn.getBody()));

            // Without a configured certificate, a missing verifier key means only the embedded
            // certificate was used, which is an error unless acceptAnySignerCert is true.
            if (signingCert == null)
            {
               if ((decoder.getVerifierKey() == null) && (!acceptAnySignerCert))
               {
                  nonFatalError = new AS2Exception(532, "Signature could be verified using the certificate included in the response, but authenticity could not be established.");
               }
            }
            // The verifying key replaces signingCert, so later receipts on this instance are
            // checked against it.
            signingCert = decoder.getVerifierKey();
         }
         catch (AS2Exception cause) {
            String message = "The receipt signature could not be verified: " + cause.getMessage();
            nonFatalError = new AS2Exception(cause, 532, message);
         }
      }
      else if (expectSignedReceipt)
      {
         // Reported only when a signed receipt was requested and expected; an unsigned receipt is
         // otherwise accepted.
         nonFatalError = new AS2Exception(531, "The receipt was unsigned, and a signed receipt was expected.");
      }

      // The disposition is examined only after the signature step passed, and only when a receipt
      // was requested or required.
      if (nonFatalError == null)
      {
         if (mdn.getReport().length() > 0)
         {
            try
            {
               if (!mdnTo.equals("") || receiptRequired)
               {
                  checkMdnDisposition(expectedSignatureCorrect, true);
               }
            }
            catch (AS2Exception ex)
            {
               nonFatalError = ex;
            }
         } else if (expectReceipt)
         {
            nonFatalError = new AS2Exception(533, "An MDN was expected in the HTTP reply, but was not returned.");
         }
      }

      if (nonFatalError != null)
      {
         throw nonFatalError;
      } 
   }

   /**
    * Names match exactly here, so "date" and "Date" become two entries, while indexOfHeader later
    * finds the first one case-insensitively; an existing exact name has its value replaced in
    * place.
    */
   public void putHeader(String name, String value) throws AS2Exception
   {
      int headerIndex = headerNames.indexOf(name);

      if (headerIndex == -1) {
         headerNames.add(name);
         headerValues.add(value);
      } else {
         headerValues.setElementAt(value, headerIndex);
      }
   }

   /**
    *
    *  If there is an MDN, this method parses it, verifies its signature, and makes sure the
    *  payload was received without problems.
    *
    *
    */
   public void verifyMdn() throws AS2Exception
   {
      // Checks a receipt delivered earlier through processMdn or processRequest; with asyncMdnDir
      // set, the original MIC and MDN options are first reloaded from that message's info file.
      if (mdn == null)
      {
         throw new AS2Exception(533, "No MDN was specified.");
      }

      if (!asyncMdnDir.equals(""))
      {
         try
         {
            // Load the AsyncMDN .info file specified.
            
            encodedMessageId = mdn.getMessageId();
            // The file name is the receipt's message id, hashed when hashLogNames is on, matching
            // the name saveAsyncInfo received at send time.
            if (hashLogNames) encodedMessageId = computeMd5Id(encodedMessageId);

            File f = new File(asyncMdnDir, encodedMessageId);

            String basePath = (new File(asyncMdnDir)).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;

            // The file's canonical path must start with the directory path and the file must
            // exist; otherwise 615 asks for the MIC and options to be set by hand. The catch below
            // rewraps it as 614.
            if (!f.getCanonicalPath().startsWith(basePath) || !f.exists()) {
               throw new AS2Exception(615, "The AysncMDNInfoDir was set, but the file corresponding to the incoming message could not be found. Please set the OriginalContentMIC and OriginalMDNOptions and try again.");
            }

            // Reads the AsyncMDNVerificationData XML; a null result means the element is absent,
            // and the current value is kept.
            XmlConfig config = new XmlConfig(null, this);

            config.setBuildDom(true);
            config.setInputFile(f.getCanonicalPath());

            config.setXPath("/AsyncMDNVerificationData/OriginalContentMIC");
            String mic = config.getText();

            if (mic != null)
            {
               setOriginalMic(mic);
            }

            config.setXPath("/AsyncMDNVerificationData/OriginalMDNOptions");
            String mdnOpt = config.getText();

            if (mdnOpt != null)
            {
               setMdnOptions(mdnOpt);
            }

         }
         catch (Exception e)
         {
            throw new AS2Exception(614, AS2Exception.describe(e));
         }
      } // if(!asyncMdnDir.equals(""))
      // Logging opens only when url is set, matching the convention of the send path.
      if (!url.equals("") && !logger.isActive()) logger.open(this);

      if (isLogEnabled(logStatusOption))
      {
         logger.write(".log", "MDN verification requested.\r\n");
         logger.write(".log", "Original message Id: " + mdn.getMessageId() + "\r\n");

         // getOriginalMic never returns null, so only the empty check decides whether a MIC line
         // is logged.
         if (this.getOriginalMic() != null && !this.getOriginalMic().equals(""))
         {
            logger.write(".log", "Original message MIC: " + this.getOriginalMic() + "\r\n");
         }

         logger.write(".log", "MDN Options: " + mdnOptions + "\r\n");
      }
      try
      {
         // Passing true means a missing receipt report is an error, since the caller explicitly
         // asked for verification.
         verifyReceipt(true);

         if (isLogEnabled(logStatusOption)) logger.write(".log", "The receipt was successfully verified.");
      }
      catch (Exception e)
      {
         if (isLogEnabled(logErrorsOption))
            logger.write(".err", "FAILURE: " + AS2Exception.describe(e));

         if (isLogEnabled(logStatusOption))
            logger.write(".log", "FAILURE: " + AS2Exception.describe(e));

         // AS2Exceptions pass through unchanged; anything else is wrapped so callers see one
         // exception type.
         if (e instanceof AS2Exception) throw (AS2Exception)e;
         throw new AS2Exception(e);
      }     
   }

   /**
    *
    *
    *  Accepts an HttpServletRequest and processes it as an MDN.
    */
   public void processRequest(HttpServletRequest asyncResponse) throws AS2Exception
   {
      // Reads the servlet request's headers and body and stores them as the MDN; nothing is
      // verified until verifyMdn is called.
      ServletRequestReader response = new ServletRequestReader(asyncResponse);

      processMdn(new MdnResponse(response.getHeaders(), response.getBody()));
   }

   /**
    * Replaces every occurrence, scanning on after the inserted text so a replacement containing
    * the target is not scanned again; for example replacing "\\" with "\\\\" in "a\\b" gives
    * "a\\\\b".
    */
   public static String replaceAll(String text, String target, String replacement)
   {
      String ret = text;
      int i = 0;
      while ((i = ret.indexOf(target, i)) != -1)
      {
         ret = ret.substring(0, i) + replacement + ret.substring(i + target.length());
         i += replacement.length();
      }
      return ret;
   }

   /**
    * Unfolds continuation lines: CRLF plus a space becomes a space and CRLF plus a tab becomes a
    * tab, so each header sits on one line.
    */
   public static String unfoldHeader(String header)
   {
      header = replaceAll(header, "\r\n ", " ");
      header = replaceAll(header, "\r\n\t", "\t");
      return header;
   }

   /**
    * A value with a space, backslash or quote is escaped and wrapped in quotes: a"b becomes "a\"b"
    * and A B becomes "A B"; null and empty values are returned unchanged.
    */
   public static String quoteIfNeeded(String value)
   {
      if (value == null || value.length() == 0)
      {
         return value;
      }

      int space = value.indexOf(" ");
      int backslash = value.indexOf("\\");
      int quote = value.indexOf("\"");

      if (space != -1 || backslash != -1 || quote != -1)
      {
         value = replaceAll(value, "\\", "\\\\");
         value = replaceAll(value, "\"", "\\\"");

         return "\"" + value + "\"";
      }

      return value;
   }

   /**
    * Reverses quoteIfNeeded: values not starting with a quote come back unchanged, and otherwise
    * the outer quotes are dropped before escaped quotes and then escaped backslashes are restored.
    */
   public static String unquote(String value)
   {
      if ((value == null) || (value.length() == 0) || (value.charAt(0) != '"'))
      {
         return value;
      }

      String trimmed = value.trim();

      if (value.charAt(value.length() - 1) == '"')
      {
         trimmed = trimmed.substring(1, trimmed.length() - 1);
      }
      else
      {
         trimmed = trimmed.substring(1, trimmed.length());
      }

      trimmed = replaceAll(trimmed, "\\\"", "\"");
      trimmed = replaceAll(trimmed, "\\\\", "\\");

      return trimmed;
   }


   /**
    * Used by logOutgoing to report the originator; it returns the configured AS2-From id.
    */
   protected String getOriginatorId()
   {
      return as2From;
   }

   protected String getRecipientId()
   {
      return as2To;
   }

   /**
    * Writes a summary of the outgoing message to the .log file when status logging is on; the
    * receipt line reports synchronous, asynchronous with its URL, or none, following the same
    * mdnTo and receiptDeliveryOption rule as validateReceipt.
    */
   private void logOutgoing(boolean willSign, boolean willEncrypt, boolean willCompress) throws AS2Exception
   {
      if (isLogEnabled(logStatusOption))
      {
         if (!getRemoteUrl().equals(""))
         {
            logger.write(".log", "OUTGOING TRANSMISSION TO " + getRemoteUrl() + "\r\n");
         }
         logger.write(".log", "Originator: " + getOriginatorId() + "\r\n");
         logger.write(".log", "Recipient: " + getRecipientId() + "\r\n");
         logger.write(".log", "Signature: " + (willSign ? "on" : "off") + "\r\n");
         logger.write(".log", "Encryption: " + (willEncrypt ? "on" : "off") + "\r\n");
         logger.write(".log", "Compression: " + (willCompress ? "on" : "off") + "\r\n");
         logger.write(".log", "File Name: " + data.getFileName() + "\r\n");
         logger.write(".log", "MDN Requested: ");
         if (!mdnTo.equals("") && receiptDeliveryOption.equals(""))
         {
            logger.write(".log", "Synchronous\r\n");
         } else if (!mdnTo.equals(""))
         {
            logger.write(".log", "Asynchronous: " + receiptDeliveryOption + "\r\n");
         } else
         {
            logger.write(".log", "None\r\n");
         }

         if (!mdnTo.equals(""))
         {
            logger.write(".log", "MDN Signature: " + (mdnOptions.toLowerCase().indexOf("signed-receipt-protocol") != -1 ? "on" : "off"));
         }
      }
   }

   /**
    * Called after verifyReceipt succeeds in processResponse, so a synchronous receipt that reaches
    * this point has passed verification.
    */
   private void logMdnResult() throws AS2Exception
   {
      if (isLogEnabled(logStatusOption))
      {
         if (!mdnTo.equals("") && receiptDeliveryOption.equals(""))
         {
            if (mdnOptions.toLowerCase().indexOf("signed-receipt-protocol") != -1)
            {
               logger.write(".log", "The MDN was signed and was successfully verified.");
            } else
            {
               logger.write(".log", "The MDN was successfully verified.");
            }
         }
         else if (!receiptDeliveryOption.equals(""))
         {
            logger.write(".log", "Verification of receipt is pending an asynchronous MDN.");
         }
      }
   }

   /**
    * get/set
    */
   @Override
   protected String getSetProperty(PropertyAccess property) throws AS2Exception
   {
      // Dispatches named settings: a get returns the value as text, a set returns an empty string,
      // and names not matched here go to the base class.
      if (property.isNamed("AS2Version")) //(As2Version;)
      {
         if (property.isGet()) return getAs2Version();

         this.setAs2Version(property.getString());
      }
      else if (property.isNamed( "AuthScheme")) //(AuthScheme;)
      {
         if (property.isGet()) return "" + getAuthScheme();

         setAuthScheme(property.getInt());
      }
      else if (property.isNamed("BinarySignature")) //(BinarySignature;)
      {
         if (property.isGet()) return Boolean.toString(binarySignature);

         binarySignature = property.getBoolean();
      }
      else if (property.isNamed("Data-Dir")) //(InSituDataDir;)
      {
         inSituDataDir = property.getString();
      }
      else if (property.isNamed("DebugInfo")) //(DebugInfo;)
      {
         // DebugInfo is read-only and returns the accumulated trace for gets and sets alike.
         return debugInfo;
      }
      else if (property.isNamed("AcceptAnySignerCert")) //(AcceptAnySignerCert;)
      {
         if (property.isGet()) return Boolean.toString(isAcceptAnySignerCert());

         setAcceptAnySignerCert(property.getBoolean());
      }
      else if (property.isNamed("FollowRedirects"))
      {
         if (property.isGet()) return "" + getFollowRedirects();

         setFollowRedirects(property.getInt());
      }
      else if (property.isNamed("From"))
      {
         if (property.isGet()) return getFrom();

         setFrom(property.getRawString());
      }
      else if (property.isNamed("GetSSLUrl"))
      {
         if (property.isGet()) return "";

         // Setting GetSSLUrl starts a certificate retrieval for the given URL; getting it returns
         // an empty string.
         retrieveSslCertificate(property.getRawString());
      }
      else if (property.isNamed("InSitu-Archive-Dir")) //(InSituArchiveDir;)
      {
         inSituArchiveDir = property.getString();
      }
      else if (property.isNamed("InSitu-File"))
      {
      }
      else if (property.isNamed("InSitu-Log-Dir")) //(InSituLogDir;)
      {
         inSituLogDir = property.getString();
      }
      else if (property.isNamed( "InSitu-MyId"))
      {
         inSituMyId = property.getString();
      }
      else if (property.isNamed( "InSitu-Originator"))
      {
         return "";
      }
      else if (property.isNamed("InSitu-Payload-Dir"))
      {
         inSituPayloadDir = property.getString();
      }
      else if (property.isNamed("InSitu-Recipient"))
      {
         return "";
      }
      else if (property.isNamed("InSitu-Request-Dir"))
      {
         inSituRequestDir = property.getString();
      }
      else if (property.isNamed("InSitu-Start"))
      {
      }
      else if (property.isNamed("InSitu-Status-Dir"))
      {
         inSituStatusDir = property.getString();
      }
      else if (property.isNamed("LogOptions")) //(LogOptions;)
      {
         if (property.isGet()) return getLogOptions();

         // The value is lower-cased because isLogEnabled matches the lower-case option names
         // case-sensitively.
         setLogOptions(property.getString().toLowerCase());
      }
      else if (property.isNamed("Password"))
      {
         if (property.isGet()) return getPassword();

         setPassword(property.getRawString());
      }
      else if (property.isNamed("PostToFile"))
      {
         if (property.isGet()) return "";

         // Setting PostToFile builds the whole message and writes it to the named file instead of
         // posting it.
         this.postToFile(property.getString());
      }
      else if (property.isNamed("IncludeHeaders"))
      {
         if (property.isGet()) return includeHeaders ? "True" : "False";

         includeHeaders = property.getBoolean();
      }
      else if (property.isNamed("MessageHeaders") && property.isGet())
      {
         return messageHeaders;
      }
      else if (property.isNamed("Subject")) //(Subject;)
      {
         if (property.isGet()) return getSubject();

         setSubject(property.getRawString());
      }
      else if (property.isNamed("User"))
      {
         if (property.isGet()) return getUser();

         setUser(property.getRawString());
      }
      else if (property.isNamed("UserAgent")) //(UserAgent;)
      {
         if (property.isGet()) return getUserAgent();

         setUserAgent(property.getRawString());
      }
      else if (property.isNamed( "EncodedMessageId"))
      {
         if (property.isGet()) return this.encodedMessageId;

         this.encodedMessageId = property.getRawString();
      }
      else if (property.isNamed( "HashLogNames"))
      {
         if (property.isGet()) return Boolean.toString(this.hashLogNames);

         this.hashLogNames = property.getBoolean();
      }
      else if (property.isNamed("EncodeToTempDir"))
      {
         if (property.isGet()) return encodeToTempDir;

         encodeToTempDir = property.getRawString();
      }
      else if (property.isNamed("LogFilename"))
      {
         if (property.isGet()) return getLogFilename();

         setLogFilename(property.getRawString());
      }
      else if (property.isNamed("SendContentTransferEncoding"))
      {
         if (property.isGet()) return Boolean.toString(sendContentTransferEncoding);

         sendContentTransferEncoding = property.getBoolean();
      }

      else
      {
         return super.getSetProperty(property);
      }

      return "";
   }

   /**
    * Reads the whole stream into memory or into a temp file in encodeToTempDir, counting bytes
    * into contentLength, then returns a fresh stream over the copy; the input stream is closed in
    * every case.
    */
   private InputStream bufferStream(InputStream data) throws AS2Exception
   {
      InputStream bufferedStream;
      tempFile = null;
      contentLength = 0;
      FileOutputStream tempPostFileStream = null;

      try {
         if (encodeToTempDir == null || encodeToTempDir.length() == 0) {
            ByteList payload = new ByteList();
            byte[] buffer = new byte[1024 * 64];
            int read = 0;

            // Reading stops at the first call that returns zero or -1.
            while ((read = data.read(buffer, 0, buffer.length)) > 0) {
               payload.appendRange(buffer, 0, read);
               contentLength += read;
            }
            bufferedStream = new ByteArrayInputStream(payload.toArray());
         } else {

            // The temp file stays on disk after this returns; postToFile and processResponse
            // delete it once the request is written.
            tempFile = tempFiles.createTempFile(encodeToTempDir);
            tempPostFileStream = new FileOutputStream(tempFile, false);
            byte[] b = new byte[4096];
            int nr;

            while ((nr = data.read(b, 0, b.length)) > 0) {
               tempPostFileStream.write(b, 0, nr);
               contentLength += nr;
            }
            tempPostFileStream.flush();
            tempPostFileStream.close();
            tempPostFileStream = null;

            bufferedStream = new FileInputStream(tempFile);
         }
      } catch (IOException e) {
         throw new AS2Exception(751, AS2Exception.describe(e));
      } finally {
         if (tempPostFileStream != null) {
            try { tempPostFileStream.close(); } catch (IOException e) { }
            tempPostFileStream = null;
         }

         if (data != null) {
            try { data.close(); } catch (IOException e) { }
            data = null;
         }
      }
      return bufferedStream;
   }

   /**
    * Wraps the main payload and every attachment into one multipart/related body and sets
    * multipartContentType for the outer headers; the input stream is closed and the builder
    * released even on failure.
    */
   private InputStream buildMultipart(InputStream data) throws AS2Exception {
      if (data == null) {
         throw new AS2Exception(613, "EDI Data not specified.");
      }
      byte[] mime = null;

      try {
         MimePart main = new MimePart(data);
         // The payload's file name is used for both the name and filename parameters of the main
         // part.
         main.setContentDisposition("attachment; name=\"" + this.data.getFileName() + "\"; " + "filename=\"" + this.data.getFileName() + "\"");

         if (this.data.getContentType() != null && !this.data.getContentType().equals("")) {
            main.setContentType(this.data.getContentType());
         } else {
            main.setContentType("application/octet-stream");
         }
         // The builder is shared across sends, so its part list is cleared before the main part is
         // added first.
         Vector parts = mimeBuilder.getParts();
         parts.clear();
         parts.addElement(main);

         for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = (Attachment) attachments.elementAt(i);
            MimePart mp = new MimePart();
            // An attachment with data in memory sends those bytes under its file name; otherwise
            // its file name is treated as a path to read from.
            if (attachment.getData() != null) {
               mp.setData(attachment.getData());
               mp.setFileName(attachment.getFileName());
            } else {
               mp.setFilePath(attachment.getFileName());
            }
            String contentType = attachment.getContentType();
            if (contentType != null && contentType.length() > 0) {
               mp.setContentType(attachment.getContentType());
            }
            parts.addElement(mp);
         }

         // Set the content id and encoding of each part
         for (int i = 0; i < parts.size(); i++) {
            MimePart part = (MimePart) parts.elementAt(i);
            part.setCharset("");
            part.setContentId("<mime-part-" + i + ">");
            if (binaryEncoding) {
               part.setEncoding(MimePart.ENCODING_BINARY);
            } else {
               part.setEncoding(MimePart.ENCODING_BASE64);
            }
         }

         // prepare must run before getBoundary so the boundary in the content type matches the one
         // written into the body.
         mimeBuilder.prepare();
         this.multipartContentType = "multipart/related; "  +
                 " boundary=\"" + mimeBuilder.getBoundary() + "\"; " +
                 " start=\"" + main.getContentId() + "\"; " +
                 " type=\"" + main.getContentType() + "\"";


         mime = mimeBuilder.toByteArray();
      } finally {
         try
         { data.close(); }
         catch (IOException e)
         { }

         mimeBuilder.release();
      }

      // Sanitize to remove leading \r\n
      int mimeOffset = 0;
      // A leading CRLF from the builder is skipped so the body starts at its first boundary.
      if (mime[0] == '\r' && mime[1] == '\n') {
         mimeOffset = 2;
      }
      return new ByteArrayInputStream(mime, mimeOffset, mime.length - mimeOffset);
   }

   /**
    * Supplies values for log file name tokens and returns false for any other name, so the caller
    * can handle that token itself.
    */
   public boolean appendTemplateValue(StringBuffer buffer, String variable) {
      if (variable.equalsIgnoreCase("AS2To"))
      {
         buffer.append(as2To);
      }
      else if (variable.equalsIgnoreCase("MessageId"))
      {
         String msgId = messageId;

         int first = 0;
         // Outer angle brackets are removed before encoding, so "<id@host>" is encoded as
         // "id@host" and written as "{encoded}".
         if (msgId.length() > 0 && msgId.charAt(0) == '<') { first++; }
         int last = msgId.length();
         if (msgId.charAt(last - 1) == '>') { last--; }

         msgId = msgId.substring(first, last);

         if (hashLogNames)
            encodedMessageId = computeMd5Id(msgId);
         else
            encodedMessageId = PartnerProfileStore.encodeName(msgId);

         buffer.append("{" + encodedMessageId + "}");
      }
      else
      {
         return false;
      }

      return true;
   }

   /**
    * Hashes the value with MD5, passes the digest through StringBytes.shorten with 8 and encodes
    * it for use in names; any failure is wrapped in AS2Exception.
    */
   public static String computeMd5Id(String value)
   {
      try
      {
         byte[] hash = DigestFactory.create("md5").digest(StringBytes.getBytes(value));

         return StringBytes.encodeForName(StringBytes.shorten(8, hash));
      }
      catch (Exception e)
      {
         throw new AS2Exception(e);
      }
   }

   /**
    * Builds the full outgoing body with request logging allowed; headerText holds the matching
    * headers once this returns.
    */
   public InputStream getPostStream() throws AS2Exception
   {
      return buildOutgoingStream(true);
   }					

   /**
    * The order below matters: the message id is settled, the payload opened and wrapped, the
    * algorithm and MIC code chosen, header overrides applied and headerText built before encoding
    * appends its content headers.
    */
   private InputStream buildOutgoingStream(boolean shouldLog)
   {

      // The MIC from any previous message is discarded so the one for this message is computed
      // fresh.
      originalMic = null;
      setResultData(null);

      debugInfo += "[ --- CAS2Sender --- ]\r\n";
      debugInfo += " AS2From = " + as2From + "\r\n";
      debugInfo += " AS2To = " + as2To + "\r\n";
      debugInfo += " URL: " + this.getRemoteUrl() + "\r\n";

      // Reposting without changing the id renews its local part, while a new custom id is used
      // unchanged.
      if (previousMessageId.equals(messageId))
         regenerateMessageId();
      previousMessageId = messageId;

      // With no url, logging is disabled for this send, and every isLogEnabled check then returns
      // false.
      if (!url.equals("")) logger.open(this);
      else logger.disable();

      if (!as2FromHeader.equals("") && as2From.equals("")) throw new AS2Exception(651, "You must set AS2From before posting.");

      if (!as2ToHeader.equals("") && as2To.equals("")) throw new AS2Exception(651, "You must set AS2To before posting.");

      // Prepare the content to send by building it from the data stream/file/bytes
      InputStream payloadStream = data.getInputStream();
      if (payloadStream == null) {
         if (data.getFilePath() != null && data.getFilePath().length() > 0) {
            try {
               payloadStream = new FileInputStream(data.getFilePath());
            } catch (IOException e) {
               String message = "Could not open EDI data file: " + AS2Exception.describe(e);
               throw new AS2Exception(e, 303, message);
            }
         } else if (data.getBytes() != null) {
            payloadStream = new ByteArrayInputStream(data.getBytes());
         }
      }

      // Support for multiple attachments in multipart related messages.
      multipartContentType = "";
      // With attachments, the payload becomes a multipart body and multipartContentType replaces
      // the data's content type in the headers below.
      if (attachments.size() > 0) {
         payloadStream = buildMultipart(payloadStream);
      }

      // Derive the signature algorithm from the MDN options when none is set.
      resolveSignatureAlgorithm();

      // The MIC code depends on the signature algorithm that resolveSignatureAlgorithm settled
      // just before.
      setMicAlgorithmCode();

      // Clears post data and the transfer offset left from any earlier request on this instance.
      setPostData(null); 
      setTransferOffset(0L);

      // Overrides must be applied before buildHeaderText, which skips these standard names.
      applyHeaderOverrides();

      headerText = buildHeaderText();

      InputStream smimedData;
      // Encryption needs both at least one recipient certificate and a non-empty algorithm;
      // signing needs only a signing certificate; compression needs type 1.
      boolean willEncrypt = (this.getRecipientCerts().size() > 0 && !this.getEncryptionAlgorithm().equals(""));
      boolean willSign = (this.getSigningCert() != null);
      boolean willCompress = this.getCompressionType() == 1;
      debugInfo += "[AS2Sender] Sign: " + willSign + " Encrypt: " + willEncrypt + " Compress: " + willCompress + "\r\n";

      if (logger.isActive()) this.logOutgoing(willSign, willEncrypt, willCompress);

      // The unencoded payload is mirrored into a .dat log file as it is read during encoding.
      if (isLogEnabled(logPayloadOption))
      {
         File logFile = new File(logger.getPath() + ".dat");
         try
         {
            FileOutputStream output = new FileOutputStream(logFile, false);
            payloadStream = new CopyingInputStream(payloadStream, output);
         }
         catch (IOException e)
         {
            String message = "Unable to write log file " + logFile.getName() + ": " + AS2Exception.describe(e);
            throw new AS2Exception(701, message);
         }
      }

      // Without signing, encryption or compression the payload is only MIME-wrapped, in binary or
      // through the encoder in plain mode.
      if (!willSign && !willEncrypt && !willCompress)
      { // No smime.

         if (binaryEncoding)
         { // Binary Encoding
            HashingInputStream streamReader = new HashingInputStream(payloadStream, "", 1);
            ByteArrayOutputStream streamWriter = new ByteArrayOutputStream();
            MimeMessage mimeMessage = new MimeMessage(null, componentKey);
            MimePart mimePart = new MimePart();

            mimePart.setEncoding(MimePart.ENCODING_BINARY);
            if (multipartContentType.equals(""))
               mimePart.setContentType(data.getContentType());
            else
               mimePart.setContentType(multipartContentType);
            mimePart.setStream(streamReader);

            mimeMessage.getParts().addElement(mimePart);    
            // Writing the whole message drains the hashing stream, so its digest is complete when
            // read below.
            mimeMessage.writeTo(streamWriter);

            headerText += mimeMessage.getHeaderText();
            // This path always records algorithm code 1 for the stored MIC, whatever
            // setMicAlgorithmCode chose earlier.
            this.micAlgorithmCode = 1;
            this.originalMic = StringBytes.encode(streamReader.getDigest(), false);
            smimedData = this.toInputStream(streamWriter);
         }
         else
         { // Non-binary encoding

            // All protection flags are off; the MIC code is still passed so a MIC can be produced
            // for receipt checking.
            smimedData = smime.encode(payloadStream, false, false, false, "", false, this.micAlgorithmCode);

            // Content-Disposition is added only for a non-empty file name; Content-Type is the
            // multipart type when attachments were wrapped.
            if (!data.getFileName().equals(""))
            {
               headerText += HeaderUtil.format("Content-Disposition", "Attachment; filename=\"" + data.getFileName() + "\"");
            }
            if (multipartContentType.equals(""))
               headerText += (HeaderUtil.format("Content-Type", data.getContentType()));
            else
               headerText += HeaderUtil.format("Content-Type", multipartContentType);
         }
      }
      else
      { // Smime/Mime

         // These inner headers describe the content inside the S/MIME layers; the outer headers
         // come from the encoder's header text.
         String plaintextHeader = "";
         if (multipartContentType.equals(""))
         {
            plaintextHeader = HeaderUtil.format("Content-Type", data.getContentType());

            if (sendContentTransferEncoding)
            {
               plaintextHeader += HeaderUtil.format("Content-Transfer-Encoding", "binary");
            }

            plaintextHeader += HeaderUtil.format("Content-Disposition", "Attachment; filename=\"" + data.getFileName() + "\"");
         }
         else
         {
            // Multipart content only gets its Content-Type here, since each part already carries
            // its own disposition.
            plaintextHeader = HeaderUtil.format("Content-Type", multipartContentType) + "\r\n";
         }

         // Binary signing is only switched on here; this method never switches it back off.
         if (binarySignature)
            smime.setBinarySignature(true);

         smime.setSignatureAlgorithm(signatureAlgorithm);

         smimedData = smime.encode(payloadStream, willEncrypt, willCompress, willSign, plaintextHeader, binaryEncoding, this.micAlgorithmCode);

         // The encoder's headers are unfolded onto single lines before being added to the request
         // headers.
         headerText += unfoldHeader(smime.getHeaderText());                
      }


      // Verification data for an asynchronous receipt is saved only when both the async directory
      // and a delivery URL are set, keyed by the message id or its hash.
      if (!this.getAsyncMdnDir().equals("") && !this.getReceiptDeliveryOption().equals(""))
      { // Generate information about async-mdn for verification afterwards
         this.smime.saveAsyncInfo(this.getAsyncMdnDir(), this.getMdnOptions(), (hashLogNames ? computeMd5Id(messageId) : messageId));
      }

      InputStream inputStream = smimedData;

      // Restartable sends pass false here, so their request log is written when the stored body is
      // resent.
      if (shouldLog && isLogEnabled(logRequestOption))
      {
         File logFile = new File(logger.getPath() + ".req");
         try
         {
            FileOutputStream output = new FileOutputStream(logFile, false);
            output.write(StringBytes.getBytes(headerText));
            inputStream = new CopyingInputStream(inputStream, output);
         }
         catch (IOException e)
         {
            String message = "Unable to write log file " + logFile.getName() + ": " + AS2Exception.describe(e);
            throw new AS2Exception(701, message);
         }
      }

      return inputStream;
   }

   /**
    * Builds the message and writes it to a file instead of posting; with includeHeaders the HTTP
    * request line and headers come first.
    */
   private void postToFile(String file) throws AS2Exception
   {
      InputStream stream = getPostStream();
      FileOutputStream writer = null; 

      try
      {
         File f = new File(file);
         writer = new FileOutputStream(f);
         if (includeHeaders)
         {
            // Buffering gives the exact body length needed for Content-Length before any header is
            // written.
            stream = bufferStream(stream);
            setOtherHeaders("Content-Length: " + contentLength + "\r\n" + headerText);

            // Write header info first, then stream/file.
            byte[] startHeader = buildRequestHeaderBytes("POST");

            byte[] inputBytes = new byte[(1024 * 4)];
            writer.write(startHeader);

            int nr;
            while ( (nr = stream.read(inputBytes, 0, inputBytes.length)) > 0)
            {
               writer.write(inputBytes, 0, nr);
            }
         }
         else
         {
            byte[] inputBytes = new byte[(1024 * 4)];
            // This local count shadows the contentLength field, which stays as bufferStream last
            // set it.
            long contentLength = 0;

            int nr;
            while ( (nr = stream.read(inputBytes, 0, inputBytes.length)) > 0)
            {
               writer.write(inputBytes, 0, nr);
               contentLength += nr;
            }

            setOtherHeaders("Content-Length: " + contentLength + "\r\n" + headerText);
            // The headers that would have been sent are kept in messageHeaders for retrieval
            // through that property.
            messageHeaders = buildRequestHeaders("POST");
         }
      }
      catch (Exception e)
      {
         throw new AS2Exception(614, AS2Exception.describe(e));
      }
      finally
      {
         try
         {
            // Fetch the MIC if it is not set yet.
            if (this.originalMic == null)
               this.originalMic = this.smime.getMic();

            // Closing the stream comes after the MIC fetch above so encoding is finished; the temp
            // file from bufferStream is then deleted.
            stream.close();

            if (tempFile != null)
            {
               try
               {
                  tempFile.delete();
                  tempFile = null;
               }
               catch (Exception e)
               {}
            }
         }
         catch (IOException e)
         {}

         try
         {
            if (writer != null) writer.close();
         }
         catch (IOException e)
         {}
      }
   }

   /**
    * With a restart directory, the etag is cleared so sendRestartable always starts a new
    * restartable send here; resuming needs a direct sendRestartable call with an etag set.
    */
   public void send() throws AS2Exception
   {
      if (restartDir.length() > 0)
      {
         etag = ""; // force new
         sendRestartable();
      }
      else
      {
         processResponse(this.getPostStream());
      }
   }

   /**
    * Each byte is shifted into 0x100..0x1FF and its first hex digit dropped, giving two lowercase
    * digits: 0x0a becomes "10a" and then "0a".
    */
   private String toHex(byte[] bytes)
   {
      String digestString = "";

      for (int i = 0; i < bytes.length; i++)
      {
         digestString += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
      }
      return digestString;
   }


   /**
    * With no etag, builds the message into four temp files and renames them to the etag; with an
    * etag, reloads stored settings and headers. Both paths then send a HEAD request to learn how
    * many bytes the server already holds and post only the rest.
    */
   public String sendRestartable() throws AS2Exception
   {
      FileInputStream headerReader = null;
      FileInputStream urlReader = null;
      InputStream restartStream;
      String startHeader = "";

      // A new send; buildOutgoingStream runs here with request logging off.
      if (etag.length() == 0)
      { // New Restartable send

         // Create the files
         File restartPathDir = new File(restartDir);
         if (!restartPathDir.exists())
            restartPathDir.mkdirs();

         // Files are created under temporary names and renamed to etag-based names in the finally
         // block, once the MIC needed for the etag is known.
         File startFileUrl = tempFiles.createTempFile(restartDir);
         File startFileHeaders = tempFiles.createTempFile(restartDir);
         File startFileBody = tempFiles.createTempFile(restartDir);
         File startFileInfo = tempFiles.createTempFile(restartDir);

         restartStream = this.buildOutgoingStream(false);

         // Write the entire stream to a file
         FileOutputStream headerWriter = null;
         FileOutputStream writer = null;
         FileOutputStream urlWriter = null;
         FileOutputStream infoWriter = null;
         // Keep message-id for lookup, so a later Restart knows where to find the http response file
         try
         {
            // Store the stream into the file
            writer = new FileOutputStream(startFileBody);
            byte[] b = new byte[4096];
            int nr;
            while ( (nr = restartStream.read(b, 0, b.length)) > 0)
            {
               writer.write(b, 0, nr);
            }

            //Headers
            headerWriter = new FileOutputStream(startFileHeaders);
            // The stored headers include content headers from encoding, so a restart can resend
            // the body without rebuilding it.
            startHeader = headerText; 
            headerWriter.write(StringBytes.getBytes(startHeader));

            //Url
            urlWriter = new FileOutputStream(startFileUrl);
            urlWriter.write(StringBytes.getBytes(this.getRemoteUrl()));

            if (this.originalMic == null)
               this.originalMic = this.smime.getMic();

            // Build the restart .info file for later validation.
            StringBuffer asyncBuf = new StringBuffer();
            asyncBuf.append("<RestartMDNVerificationData>\n");
            asyncBuf.append("<MessageId>" + this.messageId + "</MessageId>\n");
            asyncBuf.append("<MDNTo>" + this.mdnTo + "</MDNTo>\n");
            asyncBuf.append("<OriginalContentMIC>" + this.getOriginalMic() + "</OriginalContentMIC>\n");
            asyncBuf.append("<OriginalMDNOptions>" + this.getMdnOptions() + "</OriginalMDNOptions>\n");
            asyncBuf.append("</RestartMDNVerificationData>\n");

            infoWriter = new FileOutputStream(startFileInfo);
            infoWriter.write(StringBytes.getUtf8Bytes(asyncBuf.toString()));

         }
         catch (Exception e)
         {
            // On failure, the temp files are removed and the error is rethrown as 614.
            startFileHeaders.delete();
            startFileBody.delete();
            startFileInfo.delete();
            startFileUrl.delete();

            throw new AS2Exception(614, AS2Exception.describe(e));
         }
         finally
         {
            // Make sure a MIC is set; it is part of the etag.
            if (this.originalMic == null)
            {
               // The etag needs a MIC; without one from the encoder, a digest of a fresh VMID is
               // used so the etag is still unique.
               this.originalMic = this.smime.getMic();
               if (this.originalMic == null)
               {
                  // Falls back to a hash of a fresh VMID.
                  originalMic = Digests.compute(StringBytes.getUtf8Bytes((new VMID()).toString()));
               }
            }

            try
            { if (restartStream != null) restartStream.close(); } catch (IOException ex)
            {}

            try
            { if (urlWriter != null) urlWriter.close(); } catch (IOException ex)
            {}

            try
            { if (writer != null) writer.close(); } catch (IOException ex)
            {}

            try
            { if (headerWriter != null) headerWriter.close(); } catch (IOException ex)
            {}

            try
            { if (infoWriter != null) infoWriter.close(); } catch (IOException ex)
            {}

            // For example AS2-To id T with MIC bytes 0x0a 0xff gives an etag of the encoded T,
            // then "_0aff".
            etag = StringBytes.toIdentifier(StringBytes.getBytes(this.as2To)) + "_" + toHex(this.originalMic);

            if (this.isLogEnabled(logEtagOption))
            {
               File logFile = new File(logger.getPath() + ".etag");
               try
               {
                  FileOutputStream output = new FileOutputStream(logFile, false);
                  output.write(StringBytes.getBytes(etag));
                  output.close();
               }
               catch (IOException e)
               {}
            }

            File targetFile;
            // Existing files with the same etag are deleted first so the renames can replace them.
            String combinedPath = PathUtil.combine(this.restartDir, etag);

            targetFile = new File(combinedPath + ".url");
            if (targetFile.exists())
               targetFile.delete();
            startFileUrl.renameTo(targetFile);

            targetFile = new File(combinedPath + ".headers");
            if (targetFile.exists())
               targetFile.delete();
            startFileHeaders.renameTo(targetFile);

            targetFile = new File(combinedPath + ".body");
            if (targetFile.exists())
               targetFile.delete();
            startFileBody.renameTo(targetFile);

            targetFile = new File(combinedPath + ".info");
            if (targetFile.exists())
               targetFile.delete();
            startFileInfo.renameTo(targetFile);
         }

      }
      else      
      { // Restart
         // Settings stored in the info file replace the current ones when present; read errors are
         // ignored and current settings are used.
         File infoFile = new File(PathUtil.combine(this.restartDir, etag + ".info"));

         try
         {
            if (infoFile.exists())
            {
               // Load the restart .info file of the etag.
               XmlConfig asyncConfig = new XmlConfig(null, this);

               asyncConfig.setBuildDom(true);
               asyncConfig.setInputFile(infoFile.getCanonicalPath());
               asyncConfig.setXPath("/RestartMDNVerificationData/OriginalContentMIC");
               String mic = asyncConfig.getText();
               if (mic != null) setOriginalMic(mic);

               asyncConfig.setXPath("/RestartMDNVerificationData/OriginalMDNOptions");
               String opt = asyncConfig.getText();
               if (opt != null) setMdnOptions(opt);

               asyncConfig.setXPath("/RestartMDNVerificationData/MDNTo");
               String to = asyncConfig.getText();
               if (to != null) setMdnTo(to);

               asyncConfig.setXPath("/RestartMDNVerificationData/MessageId");
               String msgId = asyncConfig.getText();
               if (msgId != null) setMessageId(msgId);
            }
         }
         catch (Exception e) {}

         // The logger follows the same url rule as a new send, since buildOutgoingStream does not
         // run on restarts.
         if (!url.equals(""))
            logger.open(this);
         else
            logger.disable();

         try
         {
            // The stored headers are sent as they were saved.
            headerReader = new FileInputStream(PathUtil.combine(this.restartDir, etag + ".headers"));
            ByteList streamBytes = new ByteList();
            byte[] b = new byte[4096];
            int nr;
            while ( (nr = headerReader.read(b)) > 0)
            {
               streamBytes.appendRange(b, 0, nr);
            }
            startHeader = streamBytes.toText();

            // The stored URL is used only when no remote URL is set on this instance.
            if (this.getRemoteUrl().length() == 0)
            {
               urlReader = new FileInputStream(PathUtil.combine(this.restartDir, etag + ".url"));
               streamBytes.clear();
               while ( (nr = urlReader.read(b)) > 0)
               {
                  streamBytes.appendRange(b, 0, nr);
               }
               setRemoteUrl(streamBytes.toText());
            }
         }
         catch (Exception e)
         {
            throw new AS2Exception(303, AS2Exception.describe(e));
         }
         finally
         {
            try
            {
               if (headerReader != null) headerReader.close();
            }
            catch (IOException e)
            {}

            try
            {
               if (urlReader != null) urlReader.close();
            }
            catch (IOException e)
            {}
         }
      }

      // Now that we have the etag, send it along
      startHeader = HeaderUtil.format("Etag", "\"" + etag + "\"") + startHeader;

      // The etag is prepended to the stored headers, and the combined block goes on the HEAD
      // request so the server can match it to the partial upload.
      setOtherHeaders(startHeader);

      // Redirects are turned off for the HEAD request only and restored in the finally block.
      boolean oldFollowRedirect = isAutoRedirect();
      setAutoRedirect(false);
      try
      {
         sendHead(this.getRemoteUrl());
      }
      finally
      {
         setAutoRedirect(oldFollowRedirect);
      }

      // The server's Content-Length tells how much of the body it already has.
      Vector returnHeaders = new Vector();
      HeaderParser.parse(returnHeaders, getResponseHeaders());
      String restartHeader = "";
      int contentStart = 0;


      // The server's Content-Length in the HEAD reply is read as the number of body bytes it
      // already has; an empty value means starting from zero.
      restartHeader = HeaderUtil.valueOf(returnHeaders, "Content-Length");
      if (restartHeader != null && !restartHeader.equals(""))
         contentStart = Integer.parseInt(restartHeader);

      if (contentStart < 0)
         contentStart = 0;

      // File length of the startfile
      InputStream RestartedStream = null;

      try
      {
         File bodyFile = new File(PathUtil.combine(this.restartDir, etag + ".body"));
         long bodyLength = bodyFile.length();

         // When the server already has the whole body, nothing is posted and the etag is returned.
         if (contentStart >= bodyLength)
         {
            return etag;
         }

         // Open the entire file to continue
         RestartedStream = new FileInputStream(bodyFile);
         // For 1000 bytes received out of 5000, the range is "bytes 1000-4999/5000", placed before
         // the stored headers.
         restartHeader = HeaderUtil.format("Content-Range", "bytes " + contentStart + "-" + (bodyLength - 1) + "/" + bodyLength) + startHeader;

         // The file stream is advanced past the bytes the server already has.
         if (contentStart > 0)
            RestartedStream.skip(contentStart);

         if (isLogEnabled(logRequestOption))
         {
            File logFile = new File(logger.getPath() + ".req");
            try
            {
               FileOutputStream output = new FileOutputStream(logFile, false);
               output.write(StringBytes.getBytes(headerText));
               RestartedStream = new CopyingInputStream(RestartedStream, output);
            }
            catch (IOException e)
            {
               String message = "Unable to write log file " + logFile.getName() + ": " + AS2Exception.describe(e);
               throw new AS2Exception(701, message);
            }
         }

         // processResponse sends headerText, so the range and stored headers must be placed there
         // before it runs.
         headerText = restartHeader;
         processResponse(RestartedStream);

      }
      catch (AS2Exception ex)
      {
         throw ex;
      }
      catch (Exception e)
      {
         throw new AS2Exception(303, AS2Exception.describe(e));
      }
      finally
      {
         try { RestartedStream.close(); }
         catch (Exception e)
         {}
      }

      return etag;
   }

   /**
    * Posts the stream, reads the reply as an MDN and verifies it; any failure, including a
    * pendingError left on the instance, is logged and thrown after cleanup.
    */
   private void processResponse(InputStream stream) throws AS2Exception
   {
      AS2Exception nonFatalError = null;

      try
      {
         // Chunked transfer streams the body directly; otherwise it is buffered first so its full
         // length is known before sending.
         if (this.isChunkedTransfer())
         {
            setPostStream(stream);
         }
         else
         {
            // Buffer the whole thing.
            stream = bufferStream(stream);
            setPostStream(stream);
         }

         this.setOtherHeaders(headerText);

         // After the post, non-restartable sends take the MIC from the encoder when building left
         // it null.
         this.sendPost(getRemoteUrl());

         // Fetch the MIC if it is not set yet.
         if (this.restartDir.length() == 0 && this.originalMic == null)
            this.originalMic = this.smime.getMic();

         if (isLogEnabled(logStatusOption))
            logger.write(".log", "\r\nTransmission was successful.\r\n");

         // The HTTP response headers and body are wrapped as the receipt for verification.
         mdn = new MdnResponse(getResponseHeaders(), getResponseBody());

         // Passing false means a missing receipt is an error only when a synchronous one was
         // requested.
         verifyReceipt(false);

         if (logger.isActive()) logMdnResult();
      }
      catch (Exception e)
      {
         // Every failure is wrapped in AS2Exception and held until cleanup has run.
         nonFatalError = new AS2Exception(e);
      }
      finally
      {
         // The post stream is detached and closed, and any temp body file is deleted, whether or
         // not the send succeeded.
         setPostStream(null);
         if (stream != null)
         {
            try { stream.close(); }
            catch (IOException e)
            {}
         }
         if (tempFile != null)
         {
            try
            {
               tempFile.delete();
               tempFile = null;
            }
            catch (Exception e)
            {}
         }

         // A pendingError, when set, replaces any error caught above as the one thrown.
         if (pendingError != null) nonFatalError = pendingError;

         if (nonFatalError != null)
         {
            String msg = nonFatalError.getMessage();
            debugInfo += "[AS2Sender] ERROR: " + msg + "\r\n";

            if (logger.isActive())
            {
               if (isLogEnabled(logStatusOption)) { logger.write(".log", "\r\n\r\nFAILURE: " + msg); }
               if (isLogEnabled(logErrorsOption)) { logger.write(".err", "FAILURE: " + msg); }
            }
         }

         if (nonFatalError != null) { throw nonFatalError; }
      }
   }

   /**
    * Copies the written bytes into a new input stream; the output stream's later changes do not
    * affect the result.
    */
   public InputStream toInputStream(ByteArrayOutputStream outputStream) throws AS2Exception
   {
      InputStream result = null;
      try
      {
         outputStream.flush();

         result = new ByteArrayInputStream(outputStream.toByteArray());
      }
      catch (IOException e)
      {
         throw new AS2Exception(e, 751, "Error reading stream.");
      }

      return result;
   }
   
}
