/*
 * Receives an AS2 transmission from a servlet request or a saved request file, decodes it, stores
 * the payload, then builds and delivers a Message Disposition Notification. A caller first fills
 * the header list through readRequest, setHeaders or the raw header parse in readHeaders, then
 * runs processMessage. processMessage may cache an ETag upload, hands signed or encrypted bodies
 * to a MimeProcessor and hashes plain ones, splits multipart/related bodies and moves files into
 * the storage directory. Failures become bits in processingErrors, which buildReceipt turns into
 * the text and Disposition field of a multipart/report receipt, signed when the settings require
 * it. sendResponse then returns that receipt in the HTTP response, or acknowledges the request and
 * posts or mails the receipt; settings arrive by name through configure, and events go to an
 * optional ReceiverListener.
 */
package PelvaLix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.dgc.VMID;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
* The As2Receiver class is used to receive AS2 messages.
* 
* It reads an AS2 request, processes it, builds a receipt and delivers
* the receipt to the sender.
*/
public class As2Receiver extends ComponentBase implements LogVariableResolver, StatusReporter,
        HttpSender {

    /**
     * When set, validateMessage rejects an unsigned message with 773 and sets the
     * insufficient-security bit 0x40; the flag is also given to each new MimeProcessor.
     */
    private boolean requireSign = false;

    /**
     * When set, validateMessage rejects an unencrypted message with 773 and sets bit 0x40; the
     * flag is also given to each new MimeProcessor.
     */
    private boolean requireEncrypt = false;

    /**
     * When set, acknowledgements carry only the 200 status with a zero length and no body, and
     * HEAD replies carry no Content-Length.
     */
    private boolean useStatusCodeOnly = false;

    private boolean decodeQuotedPrintable = false;

    /**
     * When non-empty, decoded and hashed payloads are first written here instead of storageDir;
     * processMessage later moves a single-file payload from here into storageDir under a unique
     * name.
     */
    private String decodeTempDirectory = "";

    private String encryptionAlgorithm = "";

    /**
     * Destination directory for the payload and attachment files; when empty, validateMessage
     * leaves received files where they were first written.
     */
    private String storageDir = "";

    /**
     * Extra status text for the current message, such as the AsyncMDN warning; logMessageInfo
     * writes it to the .log file and processMessage clears it at the start of each message.
     */
    private String logBuffer = "";

    /**
     * Bare MDN message id without angle brackets; null until set or generated by buildMdnHeaders,
     * and reset to null at the start of each processMessage.
     */
    private String mdnMessageId = null;

    /**
     * When non-empty, the received AS2-To value must equal it exactly, including case, or
     * validateMessage fails with 773.
     */
    private String requireAs2To = "";

    /**
     * Directory for request bodies cached by ETag; processMessage only caches when it is
     * non-empty, and getCacheFile confines every cache file to it.
     */
    private String cacheDir = "";

    /**
     * Source of the request body: the servlet stream from readRequest, replaced by a file stream
     * when requestFile or the ETag cache is used, and wrapped by a LoggingInputStream when request
     * logging is on.
     */
    protected InputStream inputStream = null;

    protected OutputStream outputStream = null;

    protected boolean closed = false;

    private boolean asyncMdnClientAuth = false;

    /**
     * Credentials and scheme applied to the HTTP client for asynchronous receipts, and only when
     * user is non-empty.
     */
    private String user = "";

    private String password = "";

    private int authScheme = 0;

    protected boolean strictHeaders = true;

    protected boolean assumeEncrypted = false;

    protected boolean assumeSigned = false;

    /**
     * Static, so every receiver in the JVM shares it: choosing a free file name and renaming into
     * it happen as one step, and two receivers cannot pick the same free name.
     */
    static Object lock = new Object();

    /**
     * Path of a saved request to read instead of the servlet stream; processMessage also points it
     * at the ETag cache file, and that value stays set afterwards.
     */
    protected String requestFile = "";

    /**
     * Tokens that isLogEnabled looks for as substrings of logOptions; the all token enables every
     * kind.
     */
    private static String logAll = "all";

    private static String logStatus = "status";

    private static String logErrors = "errors";

    private static String logRequest = "request";

    private static String logPayload = "payload";

    private static String logMdn = "mdn";

    /**
     * Lower-cased by configure; any text that contains a token enables that kind, so status errors
     * enables exactly those two, and the default all enables everything.
     */
    private String logOptions = logAll;

    /**
     * 0 - automatic action, MDN sent automatically
     * 1 - manual action, MDN sent automatically
     * 2 - manual action, MDN sent manually
     */
    public int mdnSendingMode;

    /** 0 uses the MIC algorithm requested by the sender, if any. */
    public int mdnMicAlgorithm = 0;

    /** 1 - always sign, 2 - never sign; otherwise as the partner requested */
    public int receiptSigningProtocol = 0;

    /** 1 when the received message was compressed */
    public int compression = 0;

    /**
     * Encoded MIC of the received content, taken from the decoder's digest or computed in
     * calculateMic; it feeds Received-Content-MIC and is stored in the MdnResponse.
     */
    private byte[] receivedMic = null;

    /**
     * Set when the request or decoded payload Content-Type contains multipart/related, which makes
     * processMessage split the body into payload and attachments; cleared at the start of each
     * message.
     */
    private boolean multipartRelated = false;

    /** the AS2 version. */
    public String as2Version = "1.2";

    /** The AS2-From header value. */
    public String as2From = "";

    /** The AS2-To header value. */
    public String as2To = "";

    /** The received AS2-Version header value. */
    public String receivedAs2Version = "";

    /**
     * Filesystem-safe form of the message id, set by appendVariable when a log name resolves
     * MessageId, or set directly through configure.
     */
    public String encodedMessageId = "";

    /** The Message-Id header value. */
    public String messageId = "";

    /** The Disposition-Notification-To header value. */
    public String dispositionNotificationTo = "";

    /** The Receipt-delivery-option header value. */
    public String receiptDeliveryOption = "";

    /** The Subject header value. */
    public String subject = "";

    /** The requested signed-receipt-protocol. */
    public String signedReceiptProtocol = "";

    /** The requested signed-receipt-micalg. */
    public String signedReceiptMicalg = "";

    /**
     * The signer algorithm (MIC algorithm) for signed receipts.
     */
    public String senderSignatureAlgorithm = "";

    /**
     * openLog only starts a log entry when url is non-empty.
     */
    public String url = "";

    public String sslUrl = "";

    /**
     * Per-message log entry; its files share getBasePath() and differ only by suffix: .log, .err,
     * .req, .dat, .mdn and .debug.
     */
    protected LogSink logger = new LogSink();

    /**
     * The most recently built MDN response.
     */
    protected MdnResponse receipt = null;

    /**
     * Parallel lists of custom MDN body fields: the value at index i belongs to the name at index
     * i, and buildMdnBody tracks which indexes were written.
     */
    private Vector mdnHeaderNames = new Vector();

    private Vector mdnHeaderValues = new Vector();

    /**
     * Text added to a successful receipt, both in the processing text and as processed/Warning in
     * the Disposition.
     */
    private String mdnWarning = "";

    private String mdnReportingUa = "";

    /**
     * Bit mask of failures that are only recorded, not thrown: a set bit 1, 4, 8, 0x10 or 0x20
     * lets processing continue past that kind of failure.
     */
    private int errorProcessingFlags = 0;

    /**
     * Bit mask of failures hidden from the receipt: buildProcessingText and buildDisposition clear
     * these bits from processingErrors before choosing their text.
     */
    private int errorReportingFlags = 0;

    /**
     * Failure bits of the current message: 1 decryption, 2 decompression, 4 integrity, 8
     * authentication, 0x10 signature protocol, 0x20 MIC algorithm, 0x40 insufficient security,
     * 0x80 unexpected; 32768 alone means no data has been processed yet.
     */
    private int processingErrors = 32768;

    /**
     * When no signerCert is configured, lets decodeMessage adopt the certificate that verified the
     * signature instead of failing with 731.
     */
    private boolean acceptAnySignerCert = false;

    /**
     * Our certificate with private key: it decrypts incoming data and signs receipts, and
     * setSigningCert refuses one without a private key.
     */
    private KeyCertificate signingCert = null;

    /**
     * Signs receipts instead of signingCert when signWithSecondary is set.
     */
    private KeyCertificate secondarySignerCert = null;

    /**
     * Partner certificate expected to have signed the message; decodeMessage gives it to the
     * decoder for verification.
     */
    private KeyCertificate signerCert = null;

    /**
     * Client certificate handed to the HTTP client when posting asynchronous receipts.
     */
    private KeyCertificate sslCert = null;

    /**
     * Server certificate accepted by exact byte match in checkServerCertificate, and also handed
     * to the HTTP client.
     */
    private KeyCertificate sslAcceptServerCert = null;

    private boolean acceptAnyServerCert = false;

    /**
     * Selects the secondary signing certificate; processMessage resets it to false for each
     * message, so it must be set after processing and before buildReceipt.
     */
    private boolean signWithSecondary = false;

    /**
     * When false, multipart/related bodies are not split and the whole body is kept as one file.
     */
    private boolean processMimeHeaders = true;

    /**
     * Chooses an MD5-based id instead of an encoded one for MessageId in log names.
     */
    private boolean hashLogNames = false;

    /**
     * Set to application/pkcs7-mime only when the decoder found encrypted content; empty means
     * unencrypted, which is what validateMessage checks.
     */
    private String encryptionType = "";

    /**
     * The protocol parameter of a multipart/signed body, for example application/pkcs7-signature;
     * empty means the message was not signed.
     */
    private String signatureType = "";

    /**
     * Name of the stored payload: the decoder or hash output path during processing, then the
     * Content-Disposition filename for a single file, or the payload part's base name after a
     * multipart/related split.
     */
    private String fileName = "";

    /**
     * Path of the written payload; after a multipart/related split it becomes storageDir joined
     * with the payload part's file name.
     */
    private String outputFileName = "";

    /**
     * Holds the received payload's bytes, names and content type; when it supplies an output
     * stream, decoded data goes there instead of to a file, and no multipart/related split is
     * done.
     */
    private MessageBody messageData = new MessageBody();

    private String dataDir = null;

    /**
     * Content-Type of the request, which picks the decode, hash or reject path in processMessage.
     */
    private String contentType = "";

    /**
     * Used as the Subject header of every receipt, not just mailed ones.
     */
    private String smtpSubject = "Message Disposition Notification";

    /**
     * Both the mail server and smtpFrom must be set before a receipt can be mailed to a mailto:
     * address.
     */
    private String smtpServer = "";

    private String smtpFrom = "";

    /**
     * Trace text that grows across calls; it is written to the .debug log when an asynchronous
     * receipt fails.
     */
    private String debugInfo = "";

    /**
     * When non-empty, processMessage skips validateMessage, so no address or security checks are
     * made and no files are moved.
     */
    private String inSituMyId = "";

    private String inSituRequestDir = "";

    private String inSituLogDir = "";

    private String inSituStatusDir = "";

    private String inSituArchiveDir = "";

    private String inSituPayloadDir = "";

    // remembers that we have already sent a response to the partner
    private boolean responded = false;

    // when true, the receipt signer is configured with UseCryptoAPI=true
    private boolean useCryptoApi = false;

    /**
     * Request headers as HeaderField entries; an empty list makes readHeaders parse the headers
     * from the start of the input stream.
     */
    protected Vector headers = new Vector();

    protected byte[] emptyBytes = EMPTY_DATA;

    /**
     * Header names used for AS2 identity; an empty AS2-From name turns off reading them in
     * extractHeaders and writing them in buildMdnHeaders.
     */
    protected String as2FromHeader = "AS2-From";

    protected String as2ToHeader = "AS2-To";

    protected String as2VersionHeader = "AS2-Version";

    /**
     * Each receipt advertises the multiple-attachments feature under this header name.
     */
    protected String featuresHeader = "EDIINT-Features";

    private static String multipleAttachmentsFeature = "multiple-attachments";

    /**
     * When set, decodeMessage closes the decoder output after a successful decode; after a failure
     * it is closed regardless.
     */
    protected boolean closeStreamAfterProcessing = true;

    protected boolean bufferRequest = true;

    /** The keystore that encapsulates key and certificate storage. */
    private CertificateStore keyStore = null;

    /** Used for HTTP communication. */
    private SenderBase httpClient = null;

    /**
     * Splits multipart/related bodies; its part list is what getAttachments returns and what
     * validateMessage moves into storageDir.
     */
    private SessionHandler messageParser = null;

    /**
     * Recreated for each decoded message and null until the first one; setSignerCert only updates
     * an existing decoder.
     */
    private MimeProcessor decoder = null;

    private boolean normalizeMic = false;

    /**
     * Optional receiver of errors, warnings, headers and certificate checks; null when the
     * constructor was given any other kind of object.
     */
    private ReceiverListener listener = null;

    private String logFilename = "%Timestamp%";

    /**
     * The key goes to the base class, the MIME parser and the HTTP client; the client gets this
     * receiver as its HttpSender and a 262144-byte (256 KiB) buffer.
     */
    public As2Receiver(Object listener, Object key) {
        super(key);

        messageParser = new SessionHandler(key);
        httpClient = new SenderBase(this, key);
        httpClient.setBufferSize(262144);
        // Any other listener object is ignored, so listener stays null and the forwarding
        // callbacks do nothing.
        if (listener instanceof ReceiverListener) {
            this.listener = (ReceiverListener) listener;
        }
    }

    /**
     @param url The URL that this HTTP request should be posted to.
     */
    public void setHttpTarget(String url) {
        // Sets the client's default URL; sendAsyncMdn posts to the location it is given instead.
        httpClient.setUrl(url);
    }

    /**
     Returns the Mdn Message Id.
     @see PelvaLix.As2Receiver#mdnMessageId
     */
    public String getMdnMessageId() {
        // Adds back the angle brackets that setMdnMessageId strips, so a stored id a@b is returned
        // as <a@b>.
        return "<" + mdnMessageId + ">";
    }

    /**
     Sets the MDN message id. An empty id leaves the current one unchanged; an id
     starting with '@' gets a generated unique part in front of the rest.
     @see PelvaLix.As2Receiver#mdnMessageId
     @param id The new Message Id.
     */
    public void setMdnMessageId(String id) {
        // there's no point in overriding a null id as that's the default anyway.
        if (Util.isEmpty(id)) {
            return;
        }

        String mid = id;

        // there's an assumption here that there aren't '<' or '>' other than
        // those that might be around the message id
        if (mid.startsWith("<")) {
            mid = mid.substring(1);
        }
        if (mid.endsWith(">")) {
            mid = mid.substring(0, mid.length() - 1);
        }

        // A leading @ asks for a generated id. Every special character, including that @, becomes
        // an underscore, and substring(1) drops the first underscore: @partner.example becomes
        // _partner_example, giving vmid@partner_example with the VMID's colons also turned into
        // underscores.
        if (mid.startsWith("@")) {
            char[] invalidChars = { '"', '(', ')', '<', '>', '[', ']', ':', ';', '@', ',', '.', ' ', '\t', '\r', '\n' };

            for (int i = 0; i < invalidChars.length; i++) {
                mid = mid.replace(invalidChars[i], '_');
            }

            try {
                String uniqueId = new VMID().toString().replace(':', '_');
                mdnMessageId = uniqueId + "@" + mid.substring(1);
            } catch (Exception e) {
                mdnMessageId = null;
            }
        } else {
            // Any other id is kept as given, minus one pair of surrounding brackets.
            mdnMessageId = mid;
        }
    }

    public String getAs2From() {
        return this.as2From;
    }

    public String getAs2To() {
        return this.as2To;
    }

    public String getReceivedAs2Version() {
        return this.receivedAs2Version;
    }

    public String getAs2Version() {
        return as2Version;
    }

    public void setAs2Version(String as2Version) {
        this.as2Version = as2Version;
    }

    public int getErrorProcessingFlags() {
        return errorProcessingFlags;
    }

    public void setErrorProcessingFlags(int errorProcessingFlags) {
        this.errorProcessingFlags = errorProcessingFlags;
    }

    public int getErrorReportingFlags() {
        return errorReportingFlags;
    }

    public void setErrorReportingFlags(int errorReportingFlags) {
        this.errorReportingFlags = errorReportingFlags;
    }

    /**
     * Null clears the certificate; a certificate without a private key is refused with 223 because
     * it must decrypt incoming data and sign receipts.
     */
    public void setSigningCert(KeyCertificate cert) {
        if (cert != null && !cert.hasPrivateKey()) {
            throw new AS2Exception(223,
                    "Certificate must have a private key.");
        }

        signingCert = cert;
    }

    /**
     * The client certificate follows the same rule, since it must prove our identity when posting
     * asynchronous receipts.
     */
    public void setSslCert(KeyCertificate cert) {
        if (cert != null && !cert.hasPrivateKey()) {
            throw new AS2Exception(223,
                    "SSLCert must have a private key.");
        }

        sslCert = cert;
    }

    public int getCompression() {
        return compression;
    }

    public MessageBody getMessageData() {
        return messageData;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getLogBasePath() {
        return logger.getBasePath();
    }

    public String getUrl() {
        if (logger.isEnabled()) {
            return sslUrl;
        } else {
            return url;
        }
    }

    public void setUrl(String s) throws AS2Exception {
        url = s;
    }

    public void setSslUrl(String s) {
        sslUrl = s;
    }

    public String getLogOptions() {
        return logOptions;
    }

    public void setLogOptions(String options) {
        logOptions = options;
    }

    /**
     * Needs an enabled log first; after that the match is by substring, so logOptions containing
     * all enables every type.
     */
    protected boolean isLogEnabled(String type) {
        if (!logger.isEnabled()) {
            return false;
        }

        return (logOptions.indexOf(logAll) != -1 || logOptions.indexOf(type) != -1);
    }

    public String getStorageDir() {
        return storageDir;
    }

    public void setStorageDir(String s) {
        storageDir = s;
    }

    public int getMdnMicAlgorithm() {
        return mdnMicAlgorithm;
    }

    public void setMdnMicAlgorithm(int mdnMicAlgorithm) {
        this.mdnMicAlgorithm = mdnMicAlgorithm;
    }

    /**
     * Builds the value of Received-Content-MIC: the stored MIC text, a comma and the algorithm
     * name, ending in CRLF. An unrecognised algorithm name is reported as sha1, and with no MIC
     * yet the result starts with the comma, for example , sha1 followed by CRLF.
     */
    public String getMicHeader() {
        String result = "";
        if (receivedMic != null && receivedMic.length > 0) {
            result = Util.bytesToString(receivedMic);
        }

        String alg = getMicAlgorithm();
        if (alg.equalsIgnoreCase("sha1")) {
            result = result + ", sha1\r\n";
        } else if (alg.equalsIgnoreCase("md5")) {
            result = result + ", md5\r\n";
        } else if (alg.equalsIgnoreCase("sha-256")) {
            result = result + ", sha-256\r\n";
        } else if (alg.equalsIgnoreCase("sha-384")) {
            result = result + ", sha-384\r\n";
        } else if (alg.equalsIgnoreCase("sha-512")) {
            result = result + ", sha-512\r\n";
        } else if (alg.equalsIgnoreCase("sha-224")) {
            result = result + ", sha-224\r\n";
        } else {
            result = result + ", sha1\r\n";
        }

        return result;
    }

    public MdnResponse getReceipt() {
        return receipt;
    }

    public String getMdnReportingUa() {
        return mdnReportingUa;
    }

    public void setMdnReportingUa(String mdnReportingUa) {
        this.mdnReportingUa = mdnReportingUa;
    }

    public int getMdnSendingMode() {
        return mdnSendingMode;
    }

    public void setMdnSendingMode(int mdnSendingMode) {
        this.mdnSendingMode = mdnSendingMode;
    }

    public String getDispositionNotificationTo() {
        return dispositionNotificationTo;
    }

    public String getMdnWarning() {
        return mdnWarning;
    }

    public void setMdnWarning(String mdnWarning) {
        this.mdnWarning = mdnWarning;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getReceiptDeliveryOption() {
        return receiptDeliveryOption;
    }

    public void setSenderSignatureAlgorithm(String signatureAlgorithm) {
        senderSignatureAlgorithm = signatureAlgorithm;
    }

    public String getSenderSignatureAlgorithm() {
        return senderSignatureAlgorithm;
    }

    /**
     * Replaces the live decoder's certificate list with just this certificate; with no decoder
     * yet, decodeMessage picks it up for the next message.
     */
    public void setSignerCert(KeyCertificate cert) {
        signerCert = cert;
        if (decoder != null) {
            Vector certVector = new Vector();
            certVector.add(cert);
            decoder.setCertificates(certVector);
        }
    }

    public boolean isAcceptAnySignerCert() {
        return acceptAnySignerCert;
    }

    public void setAcceptAnySignerCert(boolean acceptAnySigner) {
        acceptAnySignerCert = acceptAnySigner;
    }

    public int getReceiptSigningProtocol() {
        return receiptSigningProtocol;
    }

    public void setReceiptSigningProtocol(int signingProtocol) throws AS2Exception {
        receiptSigningProtocol = signingProtocol;
    }

    public Vector getHeaders() {
        return headers;
    }

    public String getHeaderText() {
        return HeaderList.format(headers);
    }

    /**
     * Parses raw header text into the header list, marks the message as not yet processed (32768)
     * and refreshes the fields derived from the headers.
     */
    public void setHeaders(String headerText) {
        HeaderList.parseInto(headers, headerText);
        processingErrors = 32768;
        extractHeaders();
    }

    public String getSignedReceiptMicalg() {
        return signedReceiptMicalg;
    }

    public String getSignedReceiptProtocol() {
        return signedReceiptProtocol;
    }

    public int getProcessingErrors() {
        return processingErrors;
    }

    public String getSignatureType() {
        return signatureType;
    }

    /**
     * After a multipart/related split these are the parts left once the first part was taken as
     * the payload.
     */
    public Vector getAttachments() {
        return messageParser.getParts();
    }

    public CertificateStore getKeyStore() {
        return keyStore;
    }

    /**
     * The template for log file names; defaults to %Timestamp%.
     */
    public String getLogFilename() {
        return logFilename;
    }

    /**
     * @param logFileName the template for log file names
     */
    public void setLogFilename(String logFileName) {
        this.logFilename = logFileName;
    }

    /**
     * Determines whether the callback object is single-use; it determines
     * how the log entry is opened.
     */
    protected boolean isSingleUse() {
        return false;
    }

    /**
     * Called to resolve log filename var's. If an unkown var is requested, you
     * should return false
     * @param buffer - The stringbuffer to attach the value to
     * @param variable - The variable requested.
     */
    public boolean appendVariable(StringBuffer buffer, String variable) {
        // Names match ignoring case; any other name returns false so the caller can resolve or
        // reject it.
        if (variable.equalsIgnoreCase("AS2From")) {
            buffer.append(as2From);
        } else if (variable.equalsIgnoreCase("MessageId")) {

            String messageId = this.messageId;

            // Trim end brackets
            int start = 0;
            // Strips at most one leading < and one trailing >: <abc@x> becomes abc@x, and an empty
            // id stays empty.
            if (messageId.length() > 0 && messageId.charAt(0) == '<') {
                start++;
            }
            int end = messageId.length();
            if (end > start && messageId.charAt(end - 1) == '>') {
                end--;
            }
            String bareId = messageId.substring(start, end);
            // The encoded id is also stored, so configure can report the value used in the log
            // name.
            if (this.hashLogNames) {
                this.encodedMessageId = AS2Sender.computeMd5Id(bareId);
            } else {
                this.encodedMessageId = PartnerProfileStore.encodeName(bareId);
            }
            buffer.append("{" + this.encodedMessageId + "}");
            //beginning and ending braces indicate item is encoded
        } else {
            return false;
        }
        return true;
    }

    /**
     * A receiver that is not single-use opens a fresh entry, passing itself as the resolver for
     * variables in the log name; a single-use one reopens its current entry.
     */
    private void openLog() throws AS2Exception {
        if (url != null && url.length() > 0) {
            if (!isSingleUse()) {
                logger.open(this);
            } else {
                logger.reopen();
            }

            if (isLogEnabled(logStatus)) {
                logger.write(".log", AS2Sender.timestampLine());
            }
        }
    }

    /**
     * Reports what decoding found plus logBuffer, so it must run after decoding; processMessage
     * calls it from a finally block so failed messages are described too.
     */
    private void logMessageInfo() throws AS2Exception {
        if (isLogEnabled(logStatus)) {
            if (signatureType != null && signatureType.length() > 0) {
                logger.write(".log", "\r\nSignature: " + signatureType + "\r\n");
            }
            if (encryptionType != null && encryptionType.length() > 0) {
                logger.write(".log", "\r\nEncryption: " + encryptionType + "\r\n");
            }
            if (compression == 1) {
                logger.write(".log", "\r\nCompression: Zlib\r\n");
            }
            if (fileName != null && fileName.length() > 0) {
                logger.write(".log", "\r\nFile Name: " + fileName + "\r\n");
            }
            if (messageParser.getParts().size() > 0) {
                logger.write(".log", "\r\n\tWith " + messageParser.getParts().size()
                        + " attachments.\r\n");
            }
            logger.write(".log", logBuffer);
        }
    }

    /**
     * Errors go to .err when errors logging is on and to .log when status logging is on, so with
     * all both files receive them.
     */
    private void logError(String message) throws AS2Exception {
        if (isLogEnabled(logErrors)) {
            logger.write(".err", "\r\nERROR: " + message + "\r\n");
        }

        if (isLogEnabled(logStatus)) {
            logger.write(".log", "\r\nERROR: " + message + "\r\n");
        }
    }

    /**
     * Overwrites the .mdn file with the receipt headers, a blank line and the receipt bytes; does
     * nothing until buildReceipt has set receipt.
     */
    private void writeMdnFile() throws AS2Exception {

        if (isLogEnabled(logMdn) && receipt != null) {
            File mdnFile = new File(logger.getBasePath() + ".mdn");
            FileOutputStream mdnStream = null;
            try {
                mdnStream = new FileOutputStream(mdnFile, false);
                byte[] headerBytes = Util.stringToBytes(receipt.getHeaders());
                mdnStream.write(headerBytes, 0, headerBytes.length);
                mdnStream.write(CRLF, 0, 2);
                mdnStream.write(receipt.getContent(),
                        0, receipt.getContent().length);
            } catch (IOException e) {
                String text = "Unable to write log file " + mdnFile.getName()
                        + ": " + AS2Exception.describe(e);
                throw new AS2Exception(701, text);
            } finally {
                if (mdnStream != null) {
                    try {
                        // A close failure is ignored so it cannot hide an earlier write error.
                        mdnStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * This method reads the headers and content of the POST request
     * from the specified HTTP session into the control. This must always be
     * the first step in processing an HTTP request.
     *
     * @param request an HttpServletRequest object to reference a servlet request
     */
    public void readRequest(HttpServletRequest request) throws AS2Exception {
        if (request == null) {
            throw new AS2Exception(704,
                    "There is no valid HTTP session from which to read a request.");
        }

        debugInfo += "[AS2Receiver] Reading request.\r\n";
        try {
            // Only the stream is captured here; processMessage reads the body later.
            inputStream = request.getInputStream();

            // Gather headers
            headers.clear();
            // The list is cleared first so headers of an earlier request cannot leak in; a
            // non-empty list also tells readHeaders not to parse headers from the body stream.
            for (Enumeration headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {

                String name = (String) headerNames.nextElement();
                String value = request.getHeader(name);
                headers.add(new HeaderField(name, value));
            }
        } catch (Exception e) {
            throw new AS2Exception(e, 703,
                    AS2Exception.describe(e));
        }

        // Refreshes the AS2 and receipt-request fields from the headers just gathered.
        extractHeaders();
        debugInfo += "[AS2Receiver] Finished reading request.\r\n";
    }

    private String getHeader(String name) {
        return SmimeSigner.findHeader(headers, name);
    }

    protected void extractHeaders() {
        // With an empty AS2-From header name, the AS2 identity fields keep their earlier values.
        if (!as2FromHeader.equals("")) {
            as2From = AS2Sender.unquote(getHeader(as2FromHeader));
            as2To = AS2Sender.unquote(getHeader(as2ToHeader));
            receivedAs2Version = getHeader(as2VersionHeader);
        }
        messageId = getHeader("Message-Id");
        dispositionNotificationTo = getHeader("Disposition-Notification-To");
        receiptDeliveryOption = getHeader("Receipt-delivery-option");
        subject = getHeader("Subject");
        contentType = getHeader("Content-Type");

        // For options such as signed-receipt-protocol=optional, pkcs7-signature;
        // signed-receipt-micalg=optional, sha1 the protocol becomes optional, pkcs7-signature and
        // the micalg optional, sha1, the last value running to the end of the text.
        String options = getHeader("Disposition-Notification-Options");

        // Get requested signature protocol
        signedReceiptProtocol = extractValue(options, 0, "signed-receipt-protocol=", ";\r");

        // Get requested signature micalg
        signedReceiptMicalg = extractValue(options, 0, "signed-receipt-micalg=", ";\r");
    }

    /**
     * Each property is read when prop.isGet() and written otherwise; writes fall through to return
     * the empty string. Names tested together with isGet in their condition, such as
     * EncryptionType, are read-only here: a write of them falls through to the base class, as do
     * unknown names.
     */
    @Override
    protected String configure(PropertyAccess prop) throws AS2Exception {

        if (prop.is("AcceptAnySignerCert")) {
            if (prop.isGet()) {
                return "" + isAcceptAnySignerCert();
            }
            setAcceptAnySignerCert(prop.getBoolean());

        } else if (prop.is("AcceptAnySSLServerCert")
                || prop.is("AcceptAnyServerCert")) {
            if (prop.isGet()) {
                return "" + acceptAnyServerCert;
            }
            acceptAnyServerCert = prop.getBoolean();

        } else if (prop.is("AssumeEncrypted")) {
            if (prop.isGet()) {
                return "" + assumeEncrypted;
            }
            assumeEncrypted = prop.getBoolean();

        } else if (prop.is("AssumeSigned")) {
            if (prop.isGet()) {
                return "" + assumeSigned;
            }
            assumeSigned = prop.getBoolean();

        } else if (prop.is("AsyncMDNClientAuth")) {
            if (prop.isGet()) {
                return "" + asyncMdnClientAuth;
            }
            asyncMdnClientAuth = prop.getBoolean();

        } else if (prop.is("User")) {
            if (prop.isGet()) {
                return user;
            }
            user = prop.getString();

        } else if (prop.is("Password")) {
            if (prop.isGet()) {
                return password;
            }
            password = prop.getString();

        } else if (prop.is("AuthScheme")) {
            if (prop.isGet()) {
                return "" + authScheme;
            }
            authScheme = prop.getInt();

        } else if (prop.is("AS2Version")
                || prop.is("AS2VersionOutgoing")) {
            if (prop.isGet()) {
                return getAs2Version();
            }
            setAs2Version(prop.getString());

        } else if (prop.is("AS2VersionIncoming") && prop.isGet()) {
            return getReceivedAs2Version();

        } else if (prop.is("data-dir")) {
            // These directory entries only store the given value.
            dataDir = prop.getString();

        } else if (prop.is("debuginfo")) {
            // debuginfo returns the accumulated trace whether it is read or written.
            return debugInfo;

        } else if (prop.is("DecodeQuotedPrintable")) {
            if (prop.isGet()) {
                return "" + decodeQuotedPrintable;
            }
            decodeQuotedPrintable = prop.getBoolean();

        } else if (prop.is("EncryptionAlgorithm")
                && prop.isGet()) {
            // Reported as the name that AlgorithmOid maps from the stored algorithm identifier.
            return AlgorithmOid.nameFor(getEncryptionAlgorithm());

        } else if (prop.is("EncryptionType") && prop.isGet()) {
            return getEncryptionType();

        } else if (prop.is("ErrorProcessingFlags")) {
            if (prop.isGet()) {
                return "" + getErrorProcessingFlags();
            }
            setErrorProcessingFlags(prop.getInt());

        } else if (prop.is("ErrorReportingFlags")) {
            if (prop.isGet()) {
                return "" + getErrorReportingFlags();
            }
            setErrorReportingFlags(prop.getInt());

        } else if (prop.is("FileName") && prop.isGet()) {
            return fileName;

        } else if (prop.is("InSitu-Archive-Dir")) {
            inSituArchiveDir = prop.getString();

        } else if (prop.is("InSitu-Log-Dir")) {
            inSituLogDir = prop.getString();

        } else if (prop.is("InSitu-MyId")) {
            inSituMyId = prop.getString();

        } else if (prop.is("InSitu-Payload-Dir")) {
            inSituPayloadDir = prop.getString();

        } else if (prop.is("InSitu-Request-Dir")) {
            inSituRequestDir = prop.getString();

        } else if (prop.is("InSitu-Status-Dir")) {
            inSituStatusDir = prop.getString();

        } else if (prop.is("LogOptions")) {
            if (prop.isGet()) {
                return getLogOptions();
            }
            // Options are lower-cased so the case-sensitive substring match in isLogEnabled works
            // whatever case the caller used.
            setLogOptions(prop.getString().toLowerCase());

        } else if (prop.is("MDNMessageId")) {
            if (prop.isGet()) {
                return getMdnMessageId();
            }
            setMdnMessageId(prop.getValue());

        } else if (prop.is("MDNMICAlgorithm")) {
            if (prop.isGet()) {
                return "" + getMdnMicAlgorithm();
            }
            setMdnMicAlgorithm(prop.getInt());

        } else if (prop.is("MDNReportingUA")) {
            if (prop.isGet()) {
                return getMdnReportingUa();
            }
            setMdnReportingUa(prop.getValue());

        } else if (prop.is("MDNSendingMode")) {
            if (prop.isGet()) {
                return "" + getMdnSendingMode();
            }
            setMdnSendingMode(prop.getInt());

        } else if (prop.is("MDNWarning")) {
            if (prop.isGet()) {
                return getMdnWarning();
            }

            setMdnWarning(prop.getValue());

        } else if (prop.is("ProcessingError")) {
            // Reads as true when any failure bit is set; setting true adds the unexpected-error
            // bit 0x80, and setting false clears every bit, so the receipt reports success.
            if (prop.isGet()) {
                return "" + (processingErrors != 0);
            }
            if (prop.getBoolean()) {
                processingErrors |= 0x80;
            } else {
                processingErrors = 0;
            }

        } else if (prop.is("ProcessMIMEHeaders")) {
            if (prop.isGet()) {
                return "" + processMimeHeaders;
            }
            processMimeHeaders = prop.getBoolean();

        } else if (prop.is("ProxyAuthorization")) {
            // Proxy and transport settings pass unchanged to the HTTP client that posts
            // asynchronous receipts.
            httpClient.configure(prop);

        } else if (prop.is("ProxyAuthScheme")) {
            httpClient.configure(prop);

        } else if (prop.is("ProxyPassword")) {
            httpClient.configure(prop);

        } else if (prop.is("ProxyPort")) {
            httpClient.configure(prop);

        } else if (prop.is("ProxyServer")) {
            httpClient.configure(prop);

        } else if (prop.is("ProxySSL")) {
            httpClient.configure(prop);

        } else if (prop.is("ProxyUser")) {
            httpClient.configure(prop);

        } else if (prop.is("AsyncMDNTimeout")) {
            if (prop.isGet()) {
                return "" + httpClient.getTimeout();
            }
            httpClient.setTimeout(prop.getInt());

        } else if (prop.is("UseIPv6")) {
            if (prop.isGet()) {
                return "" + httpClient.isUseIPv6();
            }
            httpClient.setUseIPv6(prop.getBoolean());
        } else if (prop.is("SSLEnabledProtocols")) {

            if (prop.isGet()) {
                return httpClient.configure(prop);
            }
            httpClient.configure(prop);
        } else if (prop.is("RequireAS2To")) {
            if (prop.isGet()) {
                return requireAs2To;
            }
            requireAs2To = prop.getString();

        } else if (prop.is("ReceiptSigningProtocol")) {
            if (prop.isGet()) {
                return "" + getReceiptSigningProtocol();
            }
            setReceiptSigningProtocol(prop.getInt());

        } else if (prop.is("RequestFile")) {
            if (prop.isGet()) {
                return "" + requestFile;
            }
            requestFile = prop.getString();

        } else if (prop.is("RequestedMICAlgorithms") && prop.isGet()) {
            return getSignedReceiptMicalg();

        } else if (prop.is("RequestedSignatureProtocol") && prop.isGet()) {
            return getSignedReceiptProtocol();

        } else if (prop.is("RequireEncrypt")) {
            if (prop.isGet()) {
                return "" + requireEncrypt;
            }
            requireEncrypt = prop.getBoolean();

        } else if (prop.is("RequireSign")) {
            if (prop.isGet()) {
                return "" + requireSign;
            }
            requireSign = prop.getBoolean();

        } else if (prop.is("SenderSignatureAlgorithm")) {
            if (prop.isGet()) {
                return getSenderSignatureAlgorithm();
            }
            setSenderSignatureAlgorithm(prop.getString());

        } else if (prop.is("SignatureType") && prop.isGet()) {
            return getSignatureType();

        } else if (prop.is("SignWithSecondary")) {
            if (prop.isGet()) {
                return "" + signWithSecondary;
            }
            signWithSecondary = prop.getBoolean();

        } else if (prop.is("SMTPFrom")) {
            if (prop.isGet()) {
                return smtpFrom;
            }
            smtpFrom = prop.getString();

        } else if (prop.is("SMTPServer")) {
            if (prop.isGet()) {
                return smtpServer;
            }
            smtpServer = prop.getString();

        } else if (prop.is("SMTPSubject")
                || prop.is("ResponseSubject")) {
            if (prop.isGet()) {
                return smtpSubject;
            }
            smtpSubject = prop.getString();

        } else if (prop.is("UseCryptoAPI")) {
            if (prop.isGet()) {
                return "" + useCryptoApi;
            }
            useCryptoApi = prop.getBoolean();

        } else if (prop.is("UseStatusCodeOnly")) {
            if (prop.isGet()) {
                return "" + useStatusCodeOnly;
            }
            useStatusCodeOnly = prop.getBoolean();

        } else if (prop.is("DecodeTempDirectory")) {
            if (prop.isGet()) {
                return decodeTempDirectory;
            }
            decodeTempDirectory = prop.getString();

        } else if (prop.is("CloseStreamAfterProcessing")) {
            if (prop.isGet()) {
                return "" + closeStreamAfterProcessing;
            }
            closeStreamAfterProcessing = prop.getBoolean();

        } else if (prop.is("BufferRequest")) {
            if (prop.isGet()) {
                return "" + bufferRequest;
            }
            bufferRequest = prop.getBoolean();

        } else if (prop.is("EncodedMessageId")) {
            if (prop.isGet()) {
                return "" + encodedMessageId;
            }
            this.encodedMessageId = prop.getString();

        } else if (prop.is("FirewallData")) {
            return httpClient.configure(prop);

        } else if (prop.is("InBufferSize")) {
            return httpClient.configure(prop);

        } else if (prop.is("OutBufferSize")) {
            return httpClient.configure(prop);

        } else if (prop.is("HashLogNames")) {
            if (prop.isGet()) {
                return "" + this.hashLogNames;
            }
            this.hashLogNames = prop.getBoolean();

        } else if (prop.is("NormalizeMIC")) {
            if (prop.isGet()) {
                return "" + this.normalizeMic;
            }
            this.normalizeMic = prop.getBoolean();

        } else if (prop.is("SSLEnabledProtocols")) {
            return httpClient.configure(prop);

        } else if (prop.is("LogFilename")) {
            if (prop.isGet()) {
                return getLogFilename();
            }
            setLogFilename(prop.getValue());

        } else if (prop.is("ETag") && prop.isGet()) {
            // Returns the cleaned ETag of the current request, or the empty string when getEtag
            // gives null.
            String etag = getEtag();
            return etag == null ? "" : etag;
        } else {
            return super.configure(prop);
        }

        return "";
    }

    public void setSslAcceptServerCert(KeyCertificate sslAcceptServerCert) throws AS2Exception {
        this.sslAcceptServerCert = sslAcceptServerCert;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    //////////////////////////////////////////
    // Callback - act when an event happens
    //////////////////////////////////////////
    public void onStatus(int progress, String message) {

    }

    /**
     * These event callbacks are accepted and ignored.
     */
    public void onEvent(String level, int number, String message) {

    }

    public void onWarning(int number, String message) {

    }

    public void onProgress(int percent) {

    }

    @Override
    public void reportError(int code, String message) {
        // Forwarded only when a listener exists; otherwise the report is dropped.
        if (listener != null) {
            listener.reportError(code, message);
        }
    }

    public void setHeader(String name, String value) {
        if (listener != null) {
            listener.setHeader(name, value);
        }
    }

    public void recordEntry(String issuer, String serial, String algorithm) {
        if (listener != null) {
            listener.recordEntry(issuer, serial, algorithm);
        }
    }

    public void reportWarning(String code, String description) {
        if (listener != null) {
            listener.reportWarning(code, description);
        }
    }

    public void onFile(String localFile, String remoteFile) {

    }

    public void onFlags(String field, boolean[] flags) {

    }

    public void onTransfer(String direction, String transferType, String localFile, String remoteFile, String remotePath, boolean binary) {

    }

    public void onCount(int count) {

    }

    public void onItem(String field, int length, String item) {

    }

    public void onData(int origin, long offset, int kind, byte[] data) {

    }

    public void notifyMessage(String message) {

        if (listener != null) {
            listener.notifyMessage(message);
        }
    }

    /**
     * The accept flag is set when the presented certificate is byte-for-byte the configured
     * sslAcceptServerCert; the listener then sees, and may change, that same flag.
     */
    public void checkServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {

        if (sslAcceptServerCert != null) {
            if (Util.bytesEqual(certificate, sslAcceptServerCert.getEncoded())) {
                accept[0] = true;
            }
        }

        if (listener != null) {
            listener.checkServerCertificate(certificate, subject, issuer, status, accept);
        }
    }

    /**
     * Delivers a receipt outside the original request. An address starting with http in any case,
     * which includes https, gets a single POST with the given headers plus a Date header; a
     * mailto: address gets a mail; anything else fails with 702, and all three arguments must be
     * present or it fails with 772.
     */
    public void sendAsyncMdn(String locationToPost, byte[] receiptContent,
            String httpHeaders) throws AS2Exception {

        if (locationToPost == null) {
            throw new AS2Exception(
                    772,
                    "Could not send Async MDN: you must specify the URL.");
        }

        if (receiptContent == null
                || receiptContent.length == 0) {
            throw new AS2Exception(
                    772,
                    "Could not send Async MDN: you must specify the receipt to be sent.");
        }

        if (httpHeaders == null
                || httpHeaders.length() == 0) {
            throw new AS2Exception(
                    772,
                    "Could not send Async MDN: you must specify the receipt headers to be sent.");
        }

        boolean http = false;
        if (locationToPost.toLowerCase().startsWith("http")) {
            http = true;
        }

        if (http) {
            // post asynchronous receipt via HTTP
            try {
                // a single attempt only
                httpClient.singleAttempt = true;

                // Add authentication info if specified.
                if (!user.equalsIgnoreCase("")) {

                    httpClient.setAuthScheme(authScheme);
                    httpClient.setUser(user);
                    httpClient.setPassword(password);
                }

                // SSL info
                httpClient.setAcceptAnyServerCert(acceptAnyServerCert);

                httpClient.setSslAcceptServerCert(sslAcceptServerCert);
                httpClient.setSslCert(sslCert);
                httpClient.setKeyStore(keyStore);

                // add date to headers
                httpHeaders += "Date: " + AS2Sender.httpDate() + "\r\n";
                // The Date line is appended after the caller's headers, so httpHeaders must end
                // with CRLF for it to start a line of its own.
                httpClient.setHeaders(httpHeaders);

                // Send the data
                httpClient.setBody(receiptContent);

                httpClient.post(locationToPost);
            } catch (Exception e) {
                // Every failure here, AS2Exception included, is rewrapped as 762.
                String fullMessage = "Could not post asynchronous receipt: "
                        + AS2Exception.describe(e);

                throw new AS2Exception(762,
                        fullMessage);
            }
        } else {
            // otherwise only mailto: is supported
            if (locationToPost.startsWith("mailto:")) {

                // The server and the sender address are both required before any mail is
                // attempted.
                if (smtpServer.equals("")) {
                    throw new AS2Exception(
                            761,
                            "Could not mail asynchronous receipt: you must specify a mail server.");
                }

                if (smtpFrom.equals("")) {
                    throw new AS2Exception(
                            761,
                            "Could not mail asynchronous receipt: you must specify smtpFrom.");
                }

                try {
                    // Drops the seven characters of mailto: to leave the address; the prefix test
                    // is case-sensitive, so MAILTO: is rejected as unrecognised.
                    String toAddress = locationToPost.substring(7);

                    MailSender mailMessage = new MailSender(null, this);
                    mailMessage.setMailServer(this.smtpServer);
                    mailMessage.setFrom(this.smtpFrom);
                    mailMessage.setHeaders(httpHeaders);
                    mailMessage.setBody(receiptContent);
                    mailMessage.setTo(toAddress);

                    mailMessage.send();
                } catch (AS2Exception ne) {
                    // Mail failures are rewrapped as 761 with the original message.
                    throw new AS2Exception(
                            761,
                            "Could not mail asynchronous receipt: " + ne.getMessage());
                }
            } else {
                throw new AS2Exception(
                        702,
                        "Unrecognized value for ReceiptDeliveryOption: "
                        + receiptDeliveryOption);
            }
        }
    }

    /**
     * Completes the exchange after buildReceipt. It acknowledges the request when no receipt or an
     * asynchronous receipt was requested, at most once because responded guards it, and logs the
     * receipt to .mdn. It then writes the receipt into this response or sends it asynchronously;
     * delivery errors are held until logging is done and then thrown.
     */
    public void sendResponse(HttpServletResponse response)
            throws AS2Exception {
        AS2Exception exceptionToThrow = null;
        boolean sendAck = false;

        // no receipt requested: acknowledge the request
        if (Util.isEmpty(dispositionNotificationTo)) {
            if (isLogEnabled(logStatus)) {
                if (responded) {
                    logger.write(
                            ".log", "Request was already acknowledged. No response to send.\r\n");
                } else {
                    logger.write(".log",
                            "200 OK returned to client (no receipt requested).\r\n");
                }
            }
            // Only the first response counts; once sendAck has answered, later calls send nothing
            // more.
            sendAck = !responded;
        }

        // an asynchronous receipt was requested: acknowledge the request (provided we haven't already responded!)
        if (!receiptDeliveryOption.equals("")) {
            if (isLogEnabled(logStatus)) {
                if (responded) {
                    logger.write(".log", "200 OK already returned to client.\r\n"
                            + "Asynchronous receipt to "
                            + receiptDeliveryOption + " requested.\r\n");
                } else {
                    logger.write(".log", "200 OK returned to client.\r\n"
                            + "Asynchronous receipt to "
                            + receiptDeliveryOption + " requested.\r\n");
                }
            }
            sendAck = !responded;
        }

        // now send the ACK if needed
        if (sendAck) {
            sendAck(response);
        }

        // The receipt is logged before delivery, so it is on file even when sending fails.
        writeMdnFile();

        // Send an MDN when AsyncMDN has not been requested.
        if (!dispositionNotificationTo.equals("")
                && receiptDeliveryOption.equals("")) {
            // A synchronous receipt needs both a response object and a built receipt.
            if (response == null) {
                throw new AS2Exception(
                        721,
                        "There is no HTTP session in which to send a response.");
            }

            if (receipt == null) {
                throw new AS2Exception(
                        705,
                        "There is no receipt to send.");
            }

            try {
                // Receipt headers are parsed back from their text so each one becomes a separate
                // servlet header.
                HeaderList responseHeaders = new HeaderList();
                responseHeaders.setText(receipt.getHeaders());
                responseHeaders.parse();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    response.addHeader(responseHeaders.getName(i), responseHeaders.getValue(i));
                }
                response.setContentLength(receipt.getContent().length);
                PrintWriter responseStream = response.getWriter();
                responseStream.print(Util.bytesToString(receipt.getContent()));
                responseStream.flush();
            } catch (Exception e) {
                // The failure is logged and kept, so the method throws only after the rest has
                // run.
                this.logError(AS2Exception.describe(e));
                if (e instanceof AS2Exception) {
                    exceptionToThrow = (AS2Exception) e;
                } else {
                    String fullMessage = "Cannot send response: "
                            + AS2Exception.describe(e);
                    exceptionToThrow = new AS2Exception(
                            e, 771,
                            fullMessage);
                }
            }
        } // else an asynchronous receipt was requested: deliver it separately.
        else if (!dispositionNotificationTo.equals("")
                && !receiptDeliveryOption.equals("")) {
            try {
                sendAsyncMdn(
                        receiptDeliveryOption, receipt.getContent(), receipt.getHeaders());

                if (isLogEnabled(logStatus)) {
                    logger.write(".log",
                            "Asynchronous receipt delivered successfully.\r\n");
                }
            } catch (Exception e) {

                // Failure details, with the debug trace, are written to the log before the error
                // is thrown.
                if (logger.isEnabled()) {
                    String message = "FAILURE delivering asynchronous receipt: "
                            + AS2Exception.describe(e);

                    // to be nice, write out the debug info as well.
                    logger.write(".debug", debugInfo);
                    if (isLogEnabled(logStatus)) {
                        logger.write(".log", message);
                    }
                    if (isLogEnabled(logErrors)) {
                        logger.write(".err", message);
                    }
                }
                if (e instanceof AS2Exception) {
                    exceptionToThrow = (AS2Exception) e;
                } else {
                    String fullMessage = "Exception: "
                            + AS2Exception.describe(e);
                    exceptionToThrow = new AS2Exception(
                            e,
                            771,
                            fullMessage);
                }
            }
        }

        if (exceptionToThrow != null) {
            throw exceptionToThrow;
        }
    }

    /**
     * Extract the value.
     * @param original Original string to extract value from.
     * @param start starting position
     * @param token word preceding the value to extract.
     * @param terminators one or more terminators. Scan starts after the token.
     */
    private static String extractValue(String original, int start, String token,
            String terminators) {
        // Get starting pos after token
        int begin = original.toLowerCase().indexOf(token.toLowerCase(), start);
        // The token is found ignoring case, searching from start; a missing token gives the empty
        // string.
        if (begin == -1) {
            return "";
        }

        int pos = begin + token.length();

        // find first found terminator
        int end = original.length();
        int i;
        // The value runs to the nearest of the terminator characters after the token, or to the
        // end: token protocol=" with terminator " applied to multipart/signed;
        // protocol="application/pkcs7-signature"; micalg=sha1 gives application/pkcs7-signature.
        for (i = 0; i < terminators.length(); i++) {
            int terminator = original.indexOf(terminators.charAt(i), pos);

            if (terminator != -1 && end > terminator) {
                end = terminator;
            }
        }

        return original.substring(pos, end);
    }

    private boolean hasSigningCert() {
        return signingCert != null;
    }

    /**
     * Answers a HEAD request with 200; no body is written, so the Content-Length header alone
     * carries the cached byte count.
     */
    private void sendOkStatus(HttpServletResponse response, long cachedBytes) throws AS2Exception {
        if (response == null) {
            throw new AS2Exception(
                    721,
                    "There is no HTTP session in which to send a response.");
        }

        try {
            response.setStatus(HttpServletResponse.SC_OK);
            if (!useStatusCodeOnly) {
                // report how many bytes of the cached request are already stored
                response.setContentLength((int) cachedBytes);
            }
        } catch (Exception e) {
            throw new AS2Exception(771,
                    AS2Exception.describe(e));
        }
    }

    /**
     * Acknowledges with 200 unless a synchronous receipt is due, that is, unless
     * Disposition-Notification-To is set and no Receipt-delivery-option was given. The body is the
     * six bytes 200 OK, or empty with UseStatusCodeOnly, and responded is set even if writing
     * fails.
     */
    public void sendAck(HttpServletResponse response) throws AS2Exception {

        // acknowledge unless a synchronous receipt is to be sent.
        if (!(dispositionNotificationTo != null && dispositionNotificationTo.length() > 0)
                || !receiptDeliveryOption.equals("")) {

            if (response == null) {
                throw new AS2Exception(
                        721,
                        "There is no HTTP session in which to send a response.");
            }

            if (isLogEnabled(logStatus)) {
                if (Util.isEmpty(dispositionNotificationTo)) {
                    logger.write(".log",
                            "200 OK returned to client (no receipt requested).\r\n");
                } else if (!receiptDeliveryOption.equals("")) {
                    logger.write(".log", "200 OK returned to client.\r\n"
                            + "Asynchronous receipt to "
                            + receiptDeliveryOption + " requested.");
                }
            }

            try {
                response.setStatus(HttpServletResponse.SC_OK);
                if (!useStatusCodeOnly) {
                    response.setContentLength(6);
                    PrintWriter responseStream = response.getWriter();
                    responseStream.print("200 OK");
                    responseStream.flush();
                } else {
                    response.setContentLength(0);
                }
            } catch (Exception e) {
                throw new AS2Exception(
                        771,
                        AS2Exception.describe(e));
            } finally {
                // remember that we've sent a response to the partner.
                responded = true;
            }
        }
    }

    /**
     * Runs signed, encrypted or compressed bodies through a new MimeProcessor that writes the
     * decoded payload to existingOutStream or a file. It records what protection was found and the
     * MIC, and maps decoder failures to processing bits. Failures tolerated by
     * errorProcessingFlags are only recorded; the first fatal one is thrown only after the
     * findings are recorded.
     */
    private void decodeMessage(OutputStream existingOutStream)
            throws AS2Exception {
        decoder = new MimeProcessor(this, componentKey,
                existingOutStream, true, requireEncrypt, requireSign);

        // An empty algorithm gives hash code 0; any other name is mapped through
        // getMicAlgorithmCode.
        String alg = getMicAlgorithm();
        boolean useHashing = !alg.equals("");

        decoder.setWrapOutput(true);
        decoder.setHashAlgorithm(useHashing
                ? getMicAlgorithmCode(alg)
                : 0);

        // Our private key decrypts the content, while the partner's certificate verifies the
        // signature.
        decoder.setDecryptionKey(signingCert);
        Vector certVector = new Vector();
        certVector.add(signerCert);
        decoder.setCertificates(certVector);
        decoder.setDecodeQuotedPrintable(decodeQuotedPrintable);
        // Decoded output goes to the temp directory when one is set, otherwise straight into
        // storageDir.
        decoder.setOutputDirectory(decodeTempDirectory.length() > 0
                ? decodeTempDirectory
                : storageDir);
        decoder.setCheckTrust(normalizeMic);

        if (isLogEnabled(logPayload)) {
            decoder.setLogFile(logger.getBasePath() + ".dat");
        }

        AS2Exception exceptionToThrow = null;

        try {
            decoder.processStream(getHeaderText(), inputStream);

            if (closeStreamAfterProcessing) {
                decoder.closeOutput();
            }

            // fileName and outputFileName both start as the decoder's output path; processMessage
            // later replaces fileName with the Content-Disposition name or the payload part's
            // name.
            fileName = decoder.getOutputFileName();
            outputFileName = fileName;

            messageData.setData(decoder.getOutputBytes());
            messageData.setFileName(decoder.getOutputFileName());
            messageData.setContentType(decoder.getOutputMimeType());

            messageData.setLocalFileName(outputFileName);
            messageData.setTempFileName(fileName);
        } catch (AS2Exception e) {
            // read the rest of a logged request stream
            if (inputStream instanceof LoggingInputStream) {
                // Draining the stream lets the request log receive the whole body even though
                // decoding stopped early; read errors here are ignored.
                try {
                    byte[] buffer = new byte[262144];
                    while (inputStream.read(buffer) > 0) {
                        // Seek through remainder of data
                    }
                } catch (Exception ex) {
                }
            }

            // always close the output.
            try {
                decoder.closeOutput();
            } catch (Exception ex) {
            }

            // remove the partially written output file.
            if (decodeTempDirectory.length() > 0 || storageDir.length() > 0) {
                // Only file output is removed, and only when a directory was configured for it.
                if (decoder.getOutputFileName().length() > 0) {
                    new File(decoder.getOutputFileName()).delete();
                }
            }

            // Parse details to determine specific failure
            String message = e.getMessage();
            int code = e.getCode();

            // Decryption failures (MessageException) set bit 1: missing data (447) is fatal only
            // while bit 1 of errorProcessingFlags is clear, and any other decryption failure is
            // always fatal. CodedException marks decompression (bit 2). Signature failures split
            // into authentication (201, bit 8) and integrity (bit 4), each tolerable through the
            // matching flag.
            if (e instanceof MessageException) {

                // Failure on missing data
                if (code == 447) {
                    processingErrors |= 1;

                    if ((errorProcessingFlags & 1) == 0) {
                        exceptionToThrow = new AS2Exception(e,
                                712,
                                "Unable to decrypt data: Missing data (check content-length).");
                    }
                } else {
                    processingErrors |= 1;
                    exceptionToThrow = new AS2Exception(e,
                            712, message);
                }
            } else if (e instanceof CodedException) {
                processingErrors |= 2;
                exceptionToThrow = new AS2Exception(e,
                        712, message);
            } else if (e instanceof SignatureVerificationException) {
                if (code == 201) {
                    processingErrors |= 8;

                    if ((errorProcessingFlags & 8) == 0) {
                        exceptionToThrow = new AS2Exception(e,
                                731,
                                "Unable to authenticate signature: " + message);
                    }
                } else if (code == 447) {
                    processingErrors |= 4;

                    if ((errorProcessingFlags & 4) == 0) {
                        exceptionToThrow = new AS2Exception(e,
                                732,
                                "Unable to verify content integrity: Missing data (check content-length).");
                    }
                } else {
                    processingErrors |= 4;
                    if ((errorProcessingFlags & 4) == 0) {
                        exceptionToThrow = new AS2Exception(e,
                                732,
                                "Unable to verify content integrity: " + message);
                    }
                }
            } else {
                processingErrors |= 0x80;
                exceptionToThrow = new AS2Exception(e);
            }
        }

        // Record encryption data
        if (decoder.getEncryptedContentType().length() > 0) {
            encryptionAlgorithm = decoder.getEncryptionAlgorithm();
            encryptionType = "application/pkcs7-mime";
        }

        // Record compression
        if (decoder.getCompressedContentType().length() > 0) {
            compression = 1;
        }

        // Record signature and signature data
        String sigType = decoder.getSignedContentType();

        // Signature details are read even after a decode failure, so the log and receipt show what
        // was found.
        if (sigType.length() > 0) {
            // Record signature data
            senderSignatureAlgorithm = decoder.getSignerMicAlgorithm();

            int protocolIndex = sigType.toLowerCase().indexOf(
                    "multipart/signed");

            if (protocolIndex != -1) {
                // signatureType becomes the quoted protocol parameter, for example
                // application/pkcs7-signature.
                signatureType = extractValue(sigType, protocolIndex,
                        "protocol=\"", "\"");

                // Without a configured partner certificate, the verifying certificate is adopted
                // when any signer is accepted, and it stays as signerCert for later messages.
                // Otherwise a signed message with no SignerCert is a 731 failure, unless an
                // earlier error is already pending.
                if (signerCert == null && acceptAnySignerCert) {
                    signerCert = decoder.getVerifierKey();
                } else if (signerCert == null && !acceptAnySignerCert) {
                    processingErrors |= 0x80;

                    if (exceptionToThrow == null) {
                        exceptionToThrow = new AS2Exception(
                                731,
                                "Unable to authenticate signature: a signature was found in the request and SignerCert was not specified.");
                    }
                }
            }
        }

        if (exceptionToThrow != null) {
            // If here, propagate previous exception.
            throw exceptionToThrow;
        }

        // Fetch MIC value
        receivedMic = decoder.getDigest();

        // The decoded payload's own Content-Type, not the outer one, decides whether it is
        // multipart/related or looks like an AsyncMDN.
        Vector mimeHeaders = new Vector();
        HeaderList.parseInto(mimeHeaders, decoder.getCurrentHeader());
        String payloadContentType = SmimeSigner.findHeader(mimeHeaders, "Content-Type");

        // check content-type of payload, ensure it's not an asyncMDN
        if (payloadContentType.toLowerCase().indexOf("multipart/related") != -1) {
            multipartRelated = true;
        }

        if (payloadContentType.toLowerCase().indexOf("disposition-notification") != -1) {
            logBuffer += "WARNING!!! This looks like an AsyncMDN, please ensure your partner is posting to the correct URL.";
        }
    }

    /**
     * Maps names, ignoring case, to the decoder's hash codes: sha1 1, md5 2, sha-224 3, sha-256 4,
     * sha-384 5, sha-512 6, anything else 0. These numbers differ from the MDNMICAlgorithm values
     * tested in getMicAlgorithm.
     */
    private int getMicAlgorithmCode(String alg) {
        if (alg.toLowerCase().equals("sha1")) {
            return 1;
        } else if (alg.toLowerCase().equals("md5")) {
            return 2;
        } else if (alg.toLowerCase().equals("sha-256")) {
            return 4;
        } else if (alg.toLowerCase().equals("sha-384")) {
            return 5;
        } else if (alg.toLowerCase().equals("sha-512")) {
            return 6;
        } else if (alg.toLowerCase().equals("sha-224")) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Only when no headers were supplied does it read them from the start of the body stream, byte
     * by byte up to the blank line. The stream is then left at the first body byte, and setHeaders
     * parses what was read.
     */
    protected void readHeaders() throws AS2Exception {
        if (this.inputStream == null) {
            throw new AS2Exception(704,
                    "No request present.");
        }

        if (headers.size() == 0) {
            ByteList headerBuffer = new ByteList();

            try {
                // set after a CRLF; a second CRLF in a row ends the headers
                int last = 0;

                while (true) {
                    int next = inputStream.read();
                    // More than 5000 header bytes, or the end of the stream before a blank line,
                    // is rejected with 702.
                    if (next == -1 || headerBuffer.size() > 5000) {
                        throw new AS2Exception(702, "Invalid headers: no message headers.");
                    }
                    headerBuffer.add(next);

                    // For A: b CRLF CRLF the first CRLF sets last to 1 and the second ends the
                    // loop; any other byte, or a CR not followed by LF, resets last to 0.
                    if (next == '\r') {
                        next = inputStream.read();
                        headerBuffer.add(next);

                        if (next == '\n') {
                            if (last != 0) {
                                break;
                            }
                            last = 1;

                            continue;
                        }
                    }

                    last = 0;
                }
            } catch (IOException e) {
                String msg = "Cannot read request stream: " + AS2Exception.describe(e);
                throw new AS2Exception(703, msg);
            }
            setHeaders(headerBuffer.toString());
        }
    }

    /**
     * Removes the first -duplicate-N marker that makeUniqueName adds: edi-duplicate-3.dat becomes
     * edi.dat, and a name without the marker is returned unchanged.
     */
    private String stripDuplicateSuffix(String name) {
        int index = name.indexOf("-duplicate-");
        String stripped = name;

        if (index >= 0) {
            index += lengthOf("-duplicate-");
            int len = 0;
            while (index + len < lengthOf(name) && Character.isDigit(name.charAt(index + len))) {
                len++;
            }

            stripped = name.substring(0, index - lengthOf("-duplicate-"));
            stripped += name.substring(index + len);
        }

        return stripped;
    }

    /**
     * Joins a directory and file name, using defaultName for an empty name, and makes the result
     * unique. The name is split at its first dot, so order.x12.edi becomes base order with
     * extension .x12.edi, and a clash yields order-duplicate-1.x12.edi.
     */
    static String resolveFilePath(String dirName, String fileName, String defaultName) {

        String basePath = "";
        String extension = "";

        if (Util.isEmpty(fileName)) {
            fileName = defaultName;
        }

        int extPos = fileName.indexOf(".");
        if (extPos > -1) {
            basePath = PathUtil.combine(dirName, fileName.substring(0, extPos));
            extension = fileName.substring(extPos);
        } else {
            basePath = PathUtil.combine(dirName, fileName);
        }

        String path = basePath + extension;
        // If the existence checks fail, the plain joined path is used.
        try {
            path = makeUniqueName(basePath, extension);
        } catch (Exception e) {
            // Use non-unique name.
        }
        return path;

    }

    /**
     * Tries the name, then -duplicate-1 up to -duplicate-1000; when all of them exist the loop
     * stops and the -duplicate-1000 path is returned even though it exists.
     */
    private static String makeUniqueName(String basePath, String extension) throws IOException {

        final int maxDuplicateCount = 1000;

        String outPath = basePath + extension;
        File outFile = new File(outPath);
        int tryCount = 1;
        while (outFile.exists() && tryCount <= maxDuplicateCount) {
            // Write to a name-duplicate file
            outPath = basePath + "-duplicate-" + tryCount + extension;
            outFile = new File(outPath);
            tryCount++;
        }

        return outPath;
    }

    /**
     * Runs after a successful decode: checks the AS2-To address and the required protection, then
     * moves every attachment's temp file into storageDir. Security failures set bit 0x40 and throw
     * 773, and moving fewer files than there are parts throws 774.
     */
    private void validateMessage() throws AS2Exception {

        // Check that the message was addressed to the expected partner.
        if (!requireAs2To.equals("") && !as2To.equals(requireAs2To)) {
            String msg = "Post to unkown trading partner " + as2To + ". "
                    + "Post was from " + as2From + ".";

            throw new AS2Exception(773, msg);
        }

        if (requireSign && getSignatureType().equals("")) {
            processingErrors |= 0x40;

            throw new AS2Exception(773,
                    "A signature was expected and not provided.");
        }

        if (requireEncrypt && getEncryptionType().equals("")) {
            processingErrors |= 0x40;

            throw new AS2Exception(773,
                    "Encryption was expected, and an unencrypted message was received.");
        }

        // Validation/verification worked. Rename received files if requested
        if (!storageDir.equals("")) {
            int filesWritten = 0;

            messageData.reset();

            try {
                // Transfer each attachment file to the requested storage directory
                // under this same name.
                Vector attachments = this.messageParser.getParts();

                for (int i = 0; i < attachments.size(); i++) {
                    MimePart filePart = (MimePart) attachments.elementAt(i);
                    String oldName = filePart.getTempPath();
                    String fileName = filePart.getFileName();
                    String newName = "";

                    try {
                        // Picking the unique name and renaming into it happen under the shared
                        // lock, so no other receiver can take the same free name in between.
                        synchronized (lock) {
                            // Only the last component of the sent file name is used, so any
                            // directories in it are dropped and the file lands directly in
                            // storageDir; a part without a name becomes _attachment.dat.
                            newName = resolveFilePath(storageDir, new File(fileName).getName(), "_attachment.dat");

                            File oldFile = new File(oldName);
                            File newFile = new File(newName);
                            // The part's name is changed to the stored name even if the rename
                            // then fails.
                            filePart.setFileName(newFile.getName());
                            if (oldFile.renameTo(newFile)) {
                                filesWritten++;
                            }
                        }
                    } catch (Exception runE) {
                        // Continue copying other attachments if we can.
                    }
                }
            } catch (Exception fileE) {
                String msg = "Unable to write the incoming data to the "
                        + "directory specified in partner profile:"
                        + AS2Exception.describe(fileE);
                throw new AS2Exception(fileE,
                        774, msg);
            }

            // A single failed rename fails the whole message, although the other files have
            // already been moved.
            if (filesWritten != this.messageParser.getParts().size()) {
                throw new AS2Exception(774,
                        "Unable to write incoming data.");
            }

            // the multipart file the parts were read from; after a single file, fileName holds
            // only the Content-Disposition name of the file stored
            if (processMimeHeaders && multipartRelated) {
                new File(fileName).delete();
            }
        }
    }

    /**
     * Answers a HEAD request for a resumable upload: with an ETag header it replies 200 with the
     * size already cached for that ETag, or zero when nothing is cached; without an ETag nothing
     * is sent.
     */
    public void sendHeadResponse(HttpServletResponse response) {

        // Read in request headers
        readHeaders();

        // Start the log entry
        openLog();
        String etag = getEtag();
        if (etag.length() > 0) {
            File cachedFile = getCacheFile(etag);
            long bytesWritten = 0;
            if (cachedFile.exists()) {
                bytesWritten = cachedFile.length();
            }
            sendOkStatus(response, bytesWritten);
        }
    }

    /**
     * Maps an ETag to a file in cacheDir and rejects with 702 any ETag, such as ../other, whose
     * canonical path falls outside that directory. The separator added to the base keeps a sibling
     * such as cache2 from passing as inside cache.
     */
    private File getCacheFile(String etag) throws AS2Exception {
        File cacheFile = new File(PathUtil.combine(this.cacheDir, etag));
        try {
            String base = new File(this.cacheDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (!cacheFile.getCanonicalPath().startsWith(base)) {
                throw new AS2Exception(702, "Invalid ETag: " + etag);
            }
        } catch (IOException e) {
            throw new AS2Exception(702, "Invalid ETag: " + AS2Exception.describe(e));
        }
        return cacheFile;
    }

    /**
     * Reads the Etag header, unquotes it and drops one surrounding pair of angle brackets, so
     * <abc> becomes abc.
     */
    private String getEtag() {
        // strip quotes and angle brackets
        String etag = AS2Sender.unquote(getHeader("Etag"));
        if (etag.startsWith("<")) {
            etag = Util.substringFrom(etag, 1);
        }
        if (etag.endsWith(">")) {
            etag = Util.substring(etag, 0, etag.length() - 1);
        }

        return etag;
    }

    /**
     * Read an AS2 request, decode and validate it, and store the incoming data.
     */
    public void processMessage() throws AS2Exception {
        // reset the state of a previous message
        signWithSecondary = false;
        multipartRelated = false;
        logBuffer = "";

        encryptionType = "";
        signatureType = "";
        compression = 0;
        mdnMessageId = null;

        // With UseCryptoAPI on, senderSignatureAlgorithm keeps its earlier or configured value
        // instead of being cleared.
        if (!useCryptoApi) {
            senderSignatureAlgorithm = "";
        }

        boolean deleteRequestFile = false;

        // A saved request file replaces the servlet stream; deleteRequestFile records that this
        // method opened the stream and must close it.
        if (!Util.isEmpty(requestFile)) {
            try {
                inputStream = new FileInputStream(requestFile);
                deleteRequestFile = true;
            } catch (IOException e) {
                throw new AS2Exception(751, AS2Exception.describe(e));
            }
        }

        // Read in request headers
        readHeaders();
        // Cleared after readHeaders, whose setHeaders call may have stored the not-processed value
        // 32768, so the receipt reflects only failures found from here on.
        processingErrors = 0;
        // Opened once the headers are known, so the log name can use AS2-From and Message-Id.
        openLog();
        // set once the request log has been set up
        boolean writtenHeaders = false;

        String requestHeaders = this.getHeaderText();

        // a request with an ETag header is cached in the cache directory first
        if (Util.isEmpty(requestFile) && this.cacheDir.length() > 0 && requestHeaders.toLowerCase().indexOf("etag") > -1) {
            String etag = getEtag();
            String range = getHeader("Content-Range");
            // A range whose numbers do not parse stops processing with a NumberFormatException.
            if (range.length() > 0) {
                int startIdx = range.indexOf("bytes") + "bytes".length();
                int dashIdx = range.lastIndexOf("-");
                int slashIdx = range.indexOf("/");

                // the range values are parsed but not used
                Integer.parseInt(range.substring(startIdx, dashIdx).trim());
                Integer.parseInt(range.substring(dashIdx + 1, slashIdx).trim());
                Integer.parseInt(range.substring(slashIdx + 1).trim());
            }

            // The cache file is checked against cacheDir before anything is written.
            File cacheFile = getCacheFile(etag);

            // Save down the process request stream
            FileOutputStream cacheStream = null;
            try {
                File cacheDirFile = new File(this.cacheDir);
                if (!cacheDirFile.exists()) {
                    cacheDirFile.mkdirs();
                }
                // The request log wraps the stream before the body is copied, so it holds the
                // original body; writtenHeaders then stops a second wrap later.
                if (isLogEnabled(logRequest)) {
                    wrapRequestLog(deleteRequestFile);
                }

                writtenHeaders = true;

                // With a Content-Range the bytes are appended to what is already cached; otherwise
                // the cache file is overwritten.
                cacheStream = new FileOutputStream(cacheFile, range.length() > 0);

                int read = 0;
                byte[] buffer = new byte[65536];

                while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    cacheStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // Log failure
                String text = "Unable to write log file " + cacheFile.getName()
                        + ": " + AS2Exception.describe(e);
                throw new AS2Exception(701, text);
            } finally {
                // Streams this method opened or wrapped for logging are closed here; a close
                // failure is reported as 304.
                if (deleteRequestFile || inputStream instanceof LoggingInputStream) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        throw new AS2Exception(304, "Logging file failed to close.");
                    }
                }
                if (cacheStream != null) {
                    try {
                        cacheStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            // continue with the cached request file
            requestFile = cacheFile.getAbsolutePath();
            try {
                // The cached file, holding the whole upload so far, becomes the body to decode,
                // and it is closed at the end of processing.
                inputStream = new FileInputStream(requestFile);
                deleteRequestFile = true;
            } catch (IOException e) {
                throw new AS2Exception(751, AS2Exception.describe(e));
            }
        }

        AS2Exception exceptionToThrow = null;
        try {
            // A requested signature protocol that does not mention pkcs7-signature sets bit 0x10
            // and stops processing with 733, unless errorProcessingFlags has 0x10.
            if (!Util.isEmpty(signedReceiptProtocol) && signedReceiptProtocol.toLowerCase().indexOf("pkcs7-signature") == -1) {
                processingErrors |= 0x10;

                if ((errorProcessingFlags & 0x10) == 0) {
                    String message = "Unsupported signature protocol "
                            + signedReceiptProtocol + " requested.";
                    throw new AS2Exception(733,
                            message);
                }
            }

            // requested MIC algorithms must include a supported one
            if (!Util.isEmpty(signedReceiptMicalg)
                    && signedReceiptMicalg.toLowerCase().indexOf("sha1") == -1
                    && signedReceiptMicalg.toLowerCase().indexOf("sha-1") == -1
                    && signedReceiptMicalg.toLowerCase().indexOf("md5") == -1
                    && signedReceiptMicalg.toLowerCase().indexOf("sha-256") == -1
                    && signedReceiptMicalg.toLowerCase().indexOf("sha-384") == -1
                    && signedReceiptMicalg.toLowerCase().indexOf("sha-512") == -1
                    && signedReceiptMicalg.toLowerCase().indexOf("sha-224") == -1) {
                // Reached when the list names none of the supported algorithms, as in optional,
                // sha-999; bit 0x20 is set and 734 thrown unless flag 0x20 tolerates it.
                processingErrors |= 0x20;

                if ((errorProcessingFlags & 0x20) == 0) {
                    throw new AS2Exception(
                            734,
                            "Unsupported MIC algorithm(s) requested.");
                }

            }

            String lowerContentType = contentType.toLowerCase();

            // Request logging starts here unless the ETag branch already wrapped the stream.
            if (!writtenHeaders && isLogEnabled(logRequest)) {
                wrapRequestLog(deleteRequestFile);
            }

            // Transfer the request data to a file.
            if (lowerContentType.startsWith("multipart/encrypted")) {
                // multipart/encrypted is refused outright; only application/pkcs7-mime encryption
                // goes to the decoder.
                throw new AS2Exception(
                        711,
                        "The AS2 message was encrypted with an unknown protocol.");

            } else if (lowerContentType.startsWith("multipart/signed")
                    || lowerContentType.startsWith("application/pkcs7-mime")) {
                // After decoding, the decoded part's headers replace the request headers for the
                // multipart/related split and the file name lookup.
                decodeMessage(messageData.getOutputStream());
                requestHeaders = decoder.getCurrentHeader();
            } else {
                if (lowerContentType.indexOf("multipart/related") != -1) {
                    multipartRelated = true;
                }

                // check content-type of payload, ensure it's not an asyncMDN
                if (lowerContentType.indexOf("disposition-notification") != -1) {
                    logBuffer += "WARNING!!! This looks like an AsyncMDN, please ensure your partner is posting to the correct URL.";
                }

                // Bodies that are neither signed nor encrypted are stored as received while their
                // MIC is computed.
                calculateMic();
            }

            // Parse headers and extract header info.
            emptyBytes = EMPTY_DATA;
            // Resetting the parser drops attachments left from a previous message.
            messageParser.reset();

            // parse multipart/related content into its parts
            if (processMimeHeaders && multipartRelated && messageData.getOutputStream() == null) {
                // Write headers and streams into the mime parser and analyze
                messageParser.setHeaders(requestHeaders);
                // The parser reads the stored file when the payload was written to disk, otherwise
                // the in-memory bytes.
                if (outputFileName.length() > 0) {
                    messageParser.setInput(Util.openFile(outputFileName));
                    messageParser.parseFile();
                } else {
                    messageParser.setInput(messageData.getData());
                    messageParser.parseBytes();
                }

                // the first part is the payload
                Vector partVector = messageParser.getParts();
                // The first part becomes the payload; removing it leaves only the attachments that
                // validateMessage will move.
                if (partVector.size() > 0) {
                    Attachment part = (Attachment) partVector.elementAt(0);
                    partVector.removeElementAt(0);

                    messageData.setData(part.getData());
                    outputFileName = PathUtil.combine(storageDir, part.getFileName());
                    messageData.setFileName(outputFileName);
                    messageData.setLocalFileName(outputFileName);

                    if (messageData.getOutputStream() != null) {
                        part.writeTo(messageData.getOutputStream());
                    } else if (this.storageDir.length() > 0) {
                        // The payload part's temp file is moved into storageDir under its own base
                        // name, or edi.data when unnamed; a failed rename leaves the file where it
                        // is without an error.
                        try {
                            String oldName = part.getTempPath();
                            String fileName = part.getFileName();
                            String newName = "";
                            try {
                                synchronized (lock) {
                                    newName
                                            = resolveFilePath(storageDir, new File(fileName).getName(), "edi.data");

                                    File oldFile = new File(oldName);
                                    File newFile = new File(newName);
                                    messageData.setFileName(newName);
                                    oldFile.renameTo(newFile);
                                }
                            } catch (Exception runE) {
                                // leave the file where it is.
                            }
                        } catch (Exception fileE) {
                            String msg = "Unable to write the incoming data to the "
                                    + "directory specified in partner profile:"
                                    + AS2Exception.describe(fileE);
                            throw new AS2Exception(fileE,
                                    774, msg);
                        }
                    } else {
                        // Case of no attached file, nothing to write
                        messageData.setData(part.getContent());
                    }
                }
            } else {
                // Case of no parsed headers/attachments. One file rules all.
                // Check if file is in different location and move to destination.
                if (this.decodeTempDirectory.length() > 0 && !this.decodeTempDirectory.equals(storageDir)) {
                    // A payload written to a separate temp directory is moved into storageDir: the
                    // temp directory's duplicate marker is removed first, then a fresh unique name
                    // is chosen in storageDir.
                    synchronized (lock) {
                        File oldFile = new File(this.fileName);
                        String newFileName = stripDuplicateSuffix(oldFile.getName());
                        File newFile = new File(resolveFilePath(this.storageDir, newFileName, "edi.data"));
                        this.messageData.setFileName(newFile.getName());
                        oldFile.renameTo(newFile);
                    }
                }

                // If no parse occurred, filename is used in lieu of attachments.
                fileName = parseFileName(
                        new HeaderDecoder().decode(
                        Util.findHeader(requestHeaders, "content-disposition")));
                // For a single file, fileName and outputFileName become the filename parameter of
                // Content-Disposition, which logMessageInfo reports.
                outputFileName = fileName;
            }
        } catch (AS2Exception e) {
            // The error is logged and held, so the stream can be closed and the message details
            // logged before it is thrown.
            logError(AS2Exception.describe(e));
            exceptionToThrow = e;
        } finally {
            if (deleteRequestFile || inputStream instanceof LoggingInputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    if (exceptionToThrow != null) {
                        throw new AS2Exception(304, "Logging file failed to close.");
                    }
                }
            }

            // Runs after both successful and failed processing.
            logMessageInfo();
        }

        if (exceptionToThrow != null) {
            throw exceptionToThrow;
        }

        // validation is skipped when an InSitu id is configured
        if (inSituMyId.equals("")) {
            validateMessage();
        }

        // after a multipart/related split the file name is the payload part's, as for one file
        if (processMimeHeaders && multipartRelated) {
            fileName = new File(outputFileName).getName();
        }
    }

    /**
     * Starts the .req log with the request headers and a blank line, then replaces inputStream
     * with a LoggingInputStream that holds the open file stream. Whatever reads the body must
     * close that wrapper, which processMessage does in its finally blocks.
     */
    private void wrapRequestLog(boolean deleteRequestFile) throws AS2Exception {
        File requestLog = new File(logger.getBasePath() + ".req");
        try {
            FileOutputStream requestStream = new FileOutputStream(requestLog,
                    false);

            byte[] headerBytes = Util.stringToBytes(getHeaderText());

            requestStream.write(headerBytes, 0, headerBytes.length);
            requestStream.write(CRLF, 0, 2); // Extra crlf

            // Write a wrapper to log on close.
            inputStream = new LoggingInputStream(inputStream, requestStream,
                    deleteRequestFile);

        } catch (IOException e) {
            String text = "Unable to write log file " + requestLog.getName()
                    + ": " + AS2Exception.describe(e);
            throw new AS2Exception(701, text);
        }
    }

    /*
     * Extracts the filename parameter from a Content-Disposition value.
     */
    private String parseFileName(String disposition) {
        // For attachment; filename="po.edi" the text after the first semicolon is parsed as
        // parameters and po.edi is returned; with no semicolon after the first character, the
        // whole value is parsed.
        String fname = disposition;
        int filenameDelimiter = fname.indexOf(";");
        if (filenameDelimiter > 0) {
            fname = fname.substring(filenameDelimiter + 1);
        }

        return HeaderParams.get(HeaderParams.parse(fname), "filename");
    }

    /**
     * Streams the request body through a hash into a MimeOutputStream, which stores it in the temp
     * directory or storageDir and logs the payload to .dat when enabled. The MIC uses the selected
     * algorithm, or SHA1 when none is selected, and the stored name, bytes and type are recorded
     * as the payload.
     */
    private void calculateMic() throws AS2Exception {
        String logFile = "";

        if (isLogEnabled(logPayload)) {
            logFile = logger.getBasePath() + ".dat";
        }

        MimeOutputStream mimeStream = new MimeOutputStream(decodeTempDirectory.length() > 0 ? decodeTempDirectory : storageDir,
                getHeaderText(),
                false, logFile, messageData.getOutputStream(), this);

        HashingOutputStream hasher = null;

        try {
            String alg = getMicAlgorithm();
            hasher = new HashingOutputStream(alg.equals("") ? "SHA1" : alg, mimeStream);
            int read = 0;
            byte[] buffer = new byte[4096];

            while ((read = inputStream.read(buffer)) > 0) {
                hasher.write(buffer, 0, read);
            }

            hasher.close();
        } catch (Exception e) {
            String msg = "Cannot calculate MIC: " + AS2Exception.describe(e);
            // Read, hash and write failures are reported as 751.
            throw new AS2Exception(e, 751, msg);
        }

        receivedMic = Util.encodeBytes(hasher.getDigest(), false);

        fileName = mimeStream.getFileName();
        outputFileName = fileName;
        messageData.setData(mimeStream.getBytes());
        messageData.setFileName(mimeStream.getFileName());
        messageData.setContentType(mimeStream.getMimeType());

        messageData.setLocalFileName(outputFileName);
        messageData.setTempFileName(fileName);
    }

    /**
     * Writes a custom MDN field in place of the default one and marks its index as used; returns
     * false when no custom field has that name, so the caller writes its default.
     */
    private boolean appendMdnField(String name, StringBuffer text, boolean[] usedFields) {
        int pos = mdnHeaderNames.indexOf(name);
        if (pos != -1) {
            text.append(name + ": " + mdnHeaderValues.elementAt(pos)
                    + "\r\n");
            usedFields[pos] = true;

            return true;
        }

        return false;
    }

    /**
     * MDNMICAlgorithm 2, 3, 5, 6, 7 and 8 force sha1, md5, sha-256, sha-384, sha-512 and sha-224,
     * and 4 turns the MIC off. Otherwise the algorithm detected from the sender's
     * signed-receipt-micalg is used, and failing that 1 gives sha1 while 0 gives none, so 0 with
     * no micalg requested yields an empty string and no Received-Content-MIC.
     */
    private String getMicAlgorithm() {
        String selectedAlgorithm = null;
        if (!signedReceiptMicalg.equals("")) {
            selectedAlgorithm = AS2Sender.detectHashAlgorithm(
                    signedReceiptMicalg, null);
        }

        if (mdnMicAlgorithm == 3) {
            return "md5";
        } else if (mdnMicAlgorithm == 2) {
            return "sha1";
        } else if (mdnMicAlgorithm == 5) {
            return "sha-256";
        } else if (mdnMicAlgorithm == 6) {
            return "sha-384";
        } else if (mdnMicAlgorithm == 7) {
            return "sha-512";
        } else if (mdnMicAlgorithm == 8) {
            return "sha-224";
        } else if (mdnMicAlgorithm == 4) {
            return "";
        } else if (selectedAlgorithm != null) {
            return selectedAlgorithm;
        } else if (mdnMicAlgorithm == 1) {
            return "sha1";
        } else {
            return "";
        }
    }

    /**
     * Returns pkcs7-signature when receipts must be signed: always for ReceiptSigningProtocol 1,
     * never for 2, and otherwise only when the sender's requested protocol mentions
     * pkcs7-signature.
     */
    private String getSignatureProtocolName() {
        boolean allowSign = false;

        if (signedReceiptProtocol.toLowerCase().indexOf("pkcs7-signature") != -1) {
            allowSign = true;
        }

        if (receiptSigningProtocol == 1) {
            return "pkcs7-signature";
        } else if (receiptSigningProtocol == 2) {
            return "";
        } else if (allowSign) {
            return "pkcs7-signature";
        } else {
            return "";
        }
    }

    /**
     * Builds the text/plain part of the receipt from processingErrors after removing the bits in
     * errorReportingFlags. For example, errors 0x41 with reporting flags 0x40 leave 1, giving the
     * failure text with the decryption line, while exactly 32768 gives the no-data text.
     */
    private String buildProcessingText() {
        long filteredErrors = processingErrors
                & ~(long) errorReportingFlags;

        String text = "";

        if (filteredErrors == 0) {
            text = "The incoming message from " + getSenderName() + " to "
                    + getRecipientName() + " with Id " + messageId
                    + " was received successfully. This is not a "
                    + "guarantee that the message has been processed "
                    + "by the receiving translator.\r\n";

            if (!mdnWarning.equals("")) {
                text += "\r\nA warning has occurred: " + mdnWarning;
            }
        } else if (filteredErrors == 32768) {
            text = "No EDI data has been processed.";
        } else {
            // The failure text uses as2From and as2To directly, not the overridable name getters
            // used in the success text.
            text = "The incoming message from " + as2From + " to "
                    + as2To + " with Id " + messageId
                    + " was NOT processed successfully. The following error(s) "
                    + "have occurred:\r\n";

            if ((filteredErrors & 0x10) != 0) {
                text += "\r\nAn unsupported signature protocol was requested.";
            }

            if ((filteredErrors & 0x20) != 0) {
                text += "\r\nUnsupported MIC algorithms were requested.";
            }

            if ((filteredErrors & 1) != 0) {
                text += "\r\nThe message could not be decrypted.";
            }

            if ((filteredErrors & 8) != 0) {
                text += "\r\nThe sender could not be authenticated.";
            }

            if ((filteredErrors & 4) != 0) {
                text += "\r\nThe message integrity check failed.";
            }

            if ((filteredErrors & 2) != 0) {
                text += "\r\nThe message could not be decompressed.";
            }

            if ((filteredErrors & 0x80) != 0) {
                text += "\r\nUnexpected processing error.";
            }

            text += "\r\n";
        }

        return text;
    }

    /**
     * Builds the Disposition value from the action-mode prefix, left out for an unknown mode, then
     * processed, processed with the warning, or the first failure matched in the order tested.
     * Errors 0x0C report authentication-failed because bit 8 is tested before bit 4, and 32768
     * alone matches no listed bit and ends as unexpected-processing-error.
     */
    private String buildDisposition() {
        String disposition = "";

        if (mdnSendingMode == 0) {
            disposition += "automatic-action/MDN-sent-automatically; ";
        } else if (mdnSendingMode == 1) {
            disposition += "manual-action/MDN-sent-automatically; ";
        } else if (mdnSendingMode == 2) {
            disposition += "manual-action/MDN-sent-manually; ";
        }

        long filteredErrors = processingErrors
                & ~(long) errorReportingFlags;

        if (filteredErrors == 0 && Util.isEmpty(mdnWarning)) {
            disposition += "processed";
        } else if (filteredErrors == 0) {
            disposition += "processed/Warning: " + mdnWarning;
        } else {

            if ((filteredErrors & 0x10) != 0) {
                disposition += "failed/Failure: unsupported format";
            } else if ((filteredErrors & 0x20) != 0) {
                disposition += "failed/Failure: unsupported MIC-algorithms";
            } else if ((filteredErrors & 1) != 0) {
                disposition += "processed/Error: decryption-failed";
            } else if ((filteredErrors & 8) != 0) {
                disposition += "processed/Error: authentication-failed";
            } else if ((filteredErrors & 4) != 0) {
                disposition += "processed/Error: integrity-check-failed";
            } else if ((filteredErrors & 2) != 0) {
                disposition += "processed/Error: decompression-failed";
            } else if ((filteredErrors & 0x40) != 0) {
                disposition += "processed/Error: insufficient-message-security";
            } else if ((filteredErrors & 0x80) != 0) {
                disposition += "processed/Error: unexpected-processing-error";
            } else {
                disposition += "processed/Error: unexpected-processing-error";
            }
        }
        return disposition;
    }

    /**
     * Empty when no MIC algorithm is selected; otherwise the complete field line from
     * getMicHeader.
     */
    private String buildReceivedMicHeader() {
        if (getMicAlgorithm().equals("")) {
            return "";
        } else if (getMicHeader().equals("")) {
            return "";
        } else {
            return "Received-Content-MIC: " + getMicHeader();
        }
    }

    /**
     * Overridable names used in the success text and in both recipient fields.
     */
    protected String getSenderName() {
        return as2From;
    }

    protected String getRecipientName() {
        return as2To;
    }

    /**
     * Builds the disposition-notification fields in a fixed order: Reporting-UA, MDN-Gateway, both
     * recipients, Original-Message-ID, Disposition and Received-Content-MIC. Each comes from a
     * custom field of that name when present, otherwise it is generated; Reporting-UA is generated
     * only when configured and MDN-Gateway never is. Custom fields not yet written are appended
     * last.
     */
    private String buildMdnBody() {
        StringBuffer mdnBody = new StringBuffer();

        boolean[] writtenHeaders = new boolean[mdnHeaderNames.size()];
        for (int i = 0; i < writtenHeaders.length; i++) {
            writtenHeaders[i] = false;
        }

        if (!appendMdnField("Reporting-UA", mdnBody, writtenHeaders)
                && mdnReportingUa != null && !mdnReportingUa.equals("")) {
            // Reporting-UA comes first
            mdnBody.append("Reporting-UA: " + mdnReportingUa + "\r\n");
        }

        appendMdnField("Reporting-UA", mdnBody, writtenHeaders);
        appendMdnField("MDN-Gateway", mdnBody, writtenHeaders);

        if (!appendMdnField("Original-Recipient", mdnBody, writtenHeaders)) {
            // Both recipient fields name our own AS2-To identity, quoted when needed.
            mdnBody.append("Original-Recipient: rfc822;"
                    + AS2Sender.quoteIfNeeded(getRecipientName()) + "\r\n");
        }

        if (!appendMdnField("Final-Recipient", mdnBody, writtenHeaders)) {
            mdnBody.append("Final-Recipient: rfc822;"
                    + AS2Sender.quoteIfNeeded(getRecipientName()) + "\r\n");
        }

        if (!appendMdnField("Original-Message-ID", mdnBody, writtenHeaders)) {
            mdnBody.append("Original-Message-ID: " + messageId + "\r\n");
        }

        if (!appendMdnField("Disposition", mdnBody, writtenHeaders)) {
            mdnBody.append("Disposition: " + buildDisposition() + "\r\n");
        }

        if (!appendMdnField("Received-Content-MIC", mdnBody, writtenHeaders)) {
            mdnBody.append(buildReceivedMicHeader());
        }

        for (int i = 0; i < writtenHeaders.length; i++) {
            // Add the remaining custom fields.
            if (!writtenHeaders[i]) {
                mdnBody.append(mdnHeaderNames.elementAt(i) + ": "
                        + mdnHeaderValues.elementAt(i) + "\r\n");
            }
        }

        return mdnBody.toString();
    }

    /**
     * Builds the receipt's transport headers, swapping the AS2 identities so the reply goes from
     * the original recipient back to the sender. With no MDN id set it generates one from as2From,
     * for example vmid@partner_example for AS2-From partner.example; a set id passes through
     * setMdnMessageId again to strip its brackets. Nothing is produced when the AS2-From header
     * name is empty.
     */
    private String buildMdnHeaders() {
        String header = "";
        if (as2FromHeader != null && as2FromHeader.length() > 0) {

            // copy AS2-TO to AS2-FROM for the response
            header = header + as2FromHeader + ": "
                    + AS2Sender.quoteIfNeeded(as2To) + "\r\n";

            // copy AS2-FROM to AS2-TO for the response
            header = header + as2ToHeader + ": "
                    + AS2Sender.quoteIfNeeded(as2From) + "\r\n";

            header = header + as2VersionHeader + ": "
                    + as2Version + "\r\n";

            // now add our features
            header = header + featuresHeader + ": "
                    + multipleAttachmentsFeature + "\r\n";

            header = header + "Subject: " + smtpSubject + "\r\n";
            header = header + "Content-Description: MIME Message\r\n";

            // generate a message id, or normalise the one that was set
            if (mdnMessageId == null) {
                setMdnMessageId("@" + as2From);
            } else {
                setMdnMessageId(mdnMessageId);
            }
            header = header + "Message-ID: " + getMdnMessageId() + "\r\n";
        }
        return header;
    }

    /**
     @param headers The headers with any headers the customizer wants included
     in the response. Must be in the format: Name: Value
     @param body The body that overrides the default built Mdn body
     @param processingText The processing text; default processing text will be
     used if passed string is null or empty
     @throws AS2Exception
     */
    public void buildReceipt(String headers, String body, String processingText)
            throws AS2Exception {
        String mdnBody;
        // A body beginning with @ replaces the generated MDN fields entirely, without the @; any
        // other non-empty body is appended after them.
        if (body != null && body.startsWith("@")) {
            mdnBody = body.substring(1);
        } else {
            mdnBody = buildMdnBody();
            if (body != null && body.length() > 0) {
                mdnBody += body;
            }
        }
        if (processingText == null || processingText.length() == 0) {
            processingText = buildProcessingText();
        }
        if (headers == null) {
            headers = "";
        }

        // The receipt is a two-part multipart/report: the processing text first, then the
        // disposition-notification fields.
        MimeMessage finalPayload = new MimeMessage(null, componentKey);

        finalPayload.setMultipart(true);

        finalPayload.getParts().addElement(
                new MimePart("Content-Type: text/plain",
                Util.stringToBytes(processingText)));
        finalPayload.getParts().addElement(
                new MimePart(
                "Content-Type: message/disposition-notification",
                Util.stringToBytes(mdnBody)));
        finalPayload.setBoundaryPrefix("MDNBoundary");

        finalPayload.build();

        String mdnOuterHeader = "Content-Type: multipart/report; "
                + "report-type=disposition-notification; " + "boundary=\""
                + finalPayload.getBoundary() + "\"" + "\r\n";

        String requiredSignatureProtocol = getSignatureProtocolName();

        byte[] payload = EMPTY_DATA;

        // Signing needs both pkcs7-signature as the chosen protocol and a signing certificate;
        // without a certificate the receipt is built unsigned and the 741 error below follows.
        if (requiredSignatureProtocol.equalsIgnoreCase("pkcs7-signature")
                && hasSigningCert()) {
            SmimeSigner signer = new SmimeSigner(null, componentKey);

            if (useCryptoApi) {
                signer.setConfig("UseCryptoAPI=true");
            }
            if (!this.signWithSecondary) {
                signer.setSigningCert(signingCert);
            } else {
                signer.setSigningCert(secondarySignerCert);
            }
            signer.setContent(finalPayload.getBytes());
            signer.setHeaders(mdnOuterHeader);

            // Consider overridden mic algorithm
            signer.setHashAlgorithm(this.getMicAlgorithm().
                    toUpperCase());
            signer.sign();

            // The signer wraps the report, so its headers replace the multipart/report
            // Content-Type.
            mdnOuterHeader = signer.getHeaders();
            payload = signer.getBytes();
        } else {
            payload = finalPayload.getBytes();
        }

        // MDN headers, content headers and the caller's headers
        String otherHeaders = this.buildMdnHeaders() + mdnOuterHeader
                + headers;

        // The MIC text is stored with the receipt for callers; an absent MIC is stored as the
        // empty string.
        String mic = "";
        if (this.receivedMic != null && this.receivedMic.length > 0) {
            mic = Util.bytesToString(this.receivedMic);
        }

        // The MDN headers, content headers and caller's headers are unfolded together before the
        // receipt stores them.
        receipt = new MdnResponse(AS2Sender.unfoldHeader(otherHeaders),
                payload, mdnBody, processingText, mic);

        // Error in case of signature protocol configured, but signing cert was not fully configured
        if (getSignatureProtocolName().equalsIgnoreCase("pkcs7-signature")
                && !hasSigningCert()) {
            // By this point receipt already holds the unsigned receipt, and it stays set when 741
            // is thrown.
            throw new AS2Exception(741,
                    "The control has been configured to create a signed "
                    + "receipt, but a cert was not specified, or was not found.");
        }

    }
}
