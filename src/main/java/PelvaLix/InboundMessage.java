package PelvaLix;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import belvomex.RSBItem;

/**
 * InboundMessage is a wrapper to As2Receiver: it reads an AS2 request, unwraps and stores it, and
 * builds and sends the MDN. Errors of the engine are AS2Exceptions and keep their codes.
 */
public class InboundMessage
{
   private As2Receiver engine = null;
   private String restartDirectory = "";
   private String requestUrl = "";
   private int firewallType = 0;
   private String firewallHost = "";
   private int firewallPort = 0;
   private String firewallUser = "";
   private String firewallPassword = "";

   /**
    * Constructs the message without a listener.
    */
   public InboundMessage()
   {
      this(null);
   }

   /**
    * Constructs the message with a listener for the engine's events (a ReceiverListener, such as
    * a Sink).
    */
   public InboundMessage(Object listener)
   {
      engine = new As2Receiver(listener, this);
   }

   // ---------------------------------------------------------------- settings

   /**
    * Sets a property ("Name=Value") or returns its value ("Name").
    */
   public String config(String setting)
   {
      return engine.config(setting);
   }

   public void setConfig(String setting)
   {
      engine.config(setting);
   }

   /**
    * Our certificate with its private key: it decrypts the message and signs the MDN.
    */
   public void setCertificate(int storeType, String store, String password, String subject)
   {
      engine.setSigningCert(new KeyCertificate(storeType, store, password, subject));
   }

   /**
    * The partner's certificate that verifies the signature of the message.
    */
   public void setSignerCertFile(String file)
   {
      engine.setSignerCert(new KeyCertificate(file));
   }

   public void setSignerCert(byte[] certificate)
   {
      engine.setSignerCert(new KeyCertificate(certificate));
   }

   /**
    * The TLS server certificate accepted when the asynchronous MDN is posted over HTTPS.
    */
   public void setSslAcceptServerCertFile(String file)
   {
      engine.setSslAcceptServerCert(new KeyCertificate(file));
   }

   public void setSslAcceptServerCert(byte[] certificate)
   {
      engine.setSslAcceptServerCert(new KeyCertificate(certificate));
   }

   /**
    * The TLS client certificate for posting the asynchronous MDN.
    */
   public void setSslCert(int storeType, String store, String password, String subject)
   {
      engine.setSslCert(new KeyCertificate(storeType, store, password, subject));
   }

   /**
    * The folder the received files are stored in.
    */
   public void setIncomingDirectory(String dir)
   {
      engine.setStorageDir(dir);
   }

   public void setDirectory(String dir)
   {
      setIncomingDirectory(dir);
   }

   public String getDirectory()
   {
      return engine.getStorageDir();
   }

   /**
    * The folder of the message logs; it may hold %Variables% such as %MessageID%.
    */
   public void setLogDirectory(String dir)
   {
      engine.setUrl(dir);
   }

   /**
    * The folder where interrupted transfers are kept until they are resumed.
    */
   public void setRestartDirectory(String dir)
   {
      restartDirectory = dir;
      engine.setCacheDir(dir);
   }

   public String getRestartDirectory()
   {
      return restartDirectory;
   }

   /**
    * The value of the local settings feed. The engine takes nothing from it.
    */
   public void setFeedValue(RSBItem value)
   {
   }

   /**
    * The folder the in-situ test writes its status files to.
    */
   public void setInSituStatusDir(String statusDir)
   {
      engine.config("InSitu-Status-Dir=" + statusDir);
   }

   /**
    * Firewall of the asynchronous MDN post: 1 tunnel, 2 SOCKS4, 3 SOCKS5.
    */
   public void setFirewallType(int type)
   {
      firewallType = type;
      applyFirewall();
   }

   public void setFirewallHost(String host)
   {
      firewallHost = host;
      applyFirewall();
   }

   public void setFirewallPort(int port)
   {
      firewallPort = port;
      applyFirewall();
   }

   public void setFirewallUser(String user)
   {
      firewallUser = user;
      applyFirewall();
   }

   public void setFirewallPassword(String password)
   {
      firewallPassword = password;
      applyFirewall();
   }

   private void applyFirewall()
   {
      engine.config("FirewallData=type=" + firewallType + "; host=\"" + firewallHost + "\"; port=" + firewallPort
            + "; user=\"" + firewallUser + "\"; password=\"" + firewallPassword + "\"");
   }

   // ---------------------------------------------------------------- processing

   /**
    * Reads the headers of the request and keeps its body for parse.
    */
   public void readRequest(HttpServletRequest request)
   {
      engine.readRequest(request);
      requestUrl = String.valueOf(request.getRequestURL());
   }

   /**
    * Answers a HEAD request: with an ETag, 200 and the length of the part already received.
    */
   public void sendHeadResponse(HttpServletResponse response)
   {
      engine.sendHeadResponse(response);
   }

   /**
    * Decrypts, decompresses and verifies the message and stores its files.
    */
   public void parse()
   {
      engine.processMessage();
   }

   /**
    * Builds the MDN; empty headers, body and processing text give the defaults.
    */
   public void createMDN(String headers, String body, String processingText)
   {
      engine.buildReceipt(headers, body, processingText);
   }

   /**
    * Answers "200 OK" now when the MDN is not sent on this response.
    */
   public void prepareResponse(HttpServletResponse response)
   {
      engine.sendAck(response);
   }

   /**
    * Sends the MDN on the response, or asynchronously when the sender asked so.
    */
   public void sendResponse(HttpServletResponse response)
   {
      engine.sendResponse(response);
   }

   // ---------------------------------------------------------------- results

   public String getAs2From()
   {
      return engine.getAs2From();
   }

   public String getAS2From()
   {
      return getAs2From();
   }

   public String getAs2To()
   {
      return engine.getAs2To();
   }

   public String getAS2To()
   {
      return getAs2To();
   }

   public String getMessageId()
   {
      return engine.getMessageId();
   }

   public String getReceiptDeliveryOption()
   {
      return engine.getReceiptDeliveryOption();
   }

   /**
    * The Disposition-Notification-To of the request: "" when no MDN was asked for.
    */
   public String getMDNTo()
   {
      return engine.getDispositionNotificationTo();
   }

   /**
    * The URL the request was posted to.
    */
   public String getRequestUrl()
   {
      return requestUrl;
   }

   /**
    * 1 when the message was compressed.
    */
   public int getCompressionFormat()
   {
      return engine.getCompression();
   }

   public int getDecompressed()
   {
      return getCompressionFormat();
   }

   /**
    * The processing errors: 0 on success; bits 1 decryption, 2 decompression, 4 integrity,
    * 8 authentication, 0x10 signature protocol, 0x20 MIC algorithm, 0x40 security, 0x80 other.
    */
   public int getStatus()
   {
      return engine.getProcessingErrors();
   }

   /**
    * The name of the received file.
    */
   public String getFileName()
   {
      return engine.config("FileName");
   }

   /**
    * The file the payload was to be stored in, and the one it was written to.
    */
   public String getOutputFile()
   {
      return engine.getMessageData().getLocalFileName();
   }

   public String getFileNameWritten()
   {
      return engine.getMessageData().getFileName();
   }

   /**
    * The payload, when it was kept in memory; otherwise null.
    */
   public byte[] getData()
   {
      return engine.getMessageData().getData();
   }

   public byte[] getPayloadBytes()
   {
      return getData();
   }

   /**
    * The attachments (the parts after the payload) and their file names.
    */
   public int getAttachmentCount()
   {
      return engine.getAttachments().size();
   }

   public int getPartCount()
   {
      return getAttachmentCount();
   }

   public String getAttachmentName(int index)
   {
      return ((Attachment) engine.getAttachments().elementAt(index)).getFileName();
   }

   public String getAttachment(int index)
   {
      return getAttachmentName(index);
   }

   public String getPartFile(int index)
   {
      return getAttachmentName(index);
   }

   /**
    * The request headers.
    */
   public int getHeaderCount()
   {
      return engine.getHeaders().size();
   }

   public String getHeaderName(int index)
   {
      return ((HeaderField) engine.getHeaders().elementAt(index)).getName();
   }

   public String getHeaderValue(int index)
   {
      return ((HeaderField) engine.getHeaders().elementAt(index)).getValue();
   }

   /**
    * The path of this message's log files, without extension ("" when there is no log).
    */
   public String getLogFile()
   {
      return engine.getLogBasePath();
   }

   public String getRequestPath()
   {
      return getLogFile();
   }

   /**
    * The file name part of the log path.
    */
   public String getLogName()
   {
      return new File(getLogFile()).getName();
   }

   /**
    * The MDN as sent: its headers, a blank line and its body.
    */
   public byte[] getMessageBytes()
   {
      MdnResponse receipt = engine.getReceipt();
      ByteList bytes = new ByteList();
      bytes.append(StringBytes.toBytes(receipt.getHeaders() + "\r\n"));
      bytes.append(receipt.getContent());
      return bytes.toByteArray();
   }

   /**
    * The engine's debug information.
    */
   public String getMessageInfo()
   {
      return engine.config("debuginfo");
   }
}
