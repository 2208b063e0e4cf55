package PelvaLix;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * The operations' view of an outgoing AS2 message, over an AS2Sender: its settings, send, restart,
 * and the check of an asynchronous MDN. Note the engine's names: its setUrl is the log directory,
 * the HTTP target is setRemoteUrl; its setSigningCert is the certificate that verifies the
 * partner's receipt, setSigningCertificate our own key. Engine errors are AS2Exceptions, so callers
 * read their codes as ConnectorRuntimeException.getCode().
 */
public class OutboundMessage
{
   private AS2Sender engine = null;

   /** The request line of an asynchronous MDN read by readRequest. */
   private String requestLine = "";

   public OutboundMessage()
   {
      this(null);
   }

   /**
    * listener receives the transfer events (a NetworkSink) and decides on TLS server certificates
    * the engine does not trust by itself (a Sink, through sendBlock).
    */
   public OutboundMessage(Object listener)
   {
      engine = new AS2Sender(listener, null);
   }

   // -- Properties --

   /**
    * Sets ("Name=Value") or reads ("Name") an engine property; names match ignoring case.
    */
   public String config(String setting)
   {
      return engine.config(setting);
   }

   public void setConfig(String setting)
   {
      engine.config(setting);
   }

   public String getProperty(String name)
   {
      return engine.config(name);
   }

   /**
    * More properties of the partner profile, one "Name=Value" a line.
    */
   public void setSendOption(String options)
   {
      String[] lines = options.split("[\r\n]+");
      for (int i = 0; i < lines.length; i++)
      {
         if (lines[i].trim().length() > 0)
            engine.config(lines[i].trim());
      }
   }

   /**
    * The value of the local settings feed. The engine takes nothing from it.
    */
   public void setFeedValue(Object value)
   {
   }

   // -- Parties, target and message --

   public String getAs2From()
   {
      return engine.getAs2From();
   }

   public void setAs2From(String id)
   {
      engine.setAs2From(id);
   }

   public String getAs2To()
   {
      return engine.getAs2To();
   }

   public void setAs2To(String id)
   {
      engine.setAs2To(id);
   }

   /**
    * The URL the message is posted to.
    */
   public void setUrl(String url)
   {
      engine.setRemoteUrl(url);
   }

   public String getMessageId()
   {
      return engine.getMessageId();
   }

   public void setMessageId(String id)
   {
      engine.setMessageId(id);
   }

   /**
    * "@suffix": new message ids end with this suffix.
    */
   public void setMessageIdSuffix(String suffix)
   {
      engine.setMessageId(suffix);
   }

   public void setSubject(String subject)
   {
      engine.setSubject(subject);
   }

   public void addHeader(String name, String value)
   {
      engine.putHeader(name, value);
   }

   // -- Payload --

   /**
    * The file to send.
    */
   public void setFilePath(String path)
   {
      engine.getData().setFilePath(path);
   }

   /**
    * The file name given to the partner.
    */
   public void setFileName(String name)
   {
      engine.getData().setFileName(name);
   }

   /**
    * The path of the file sent.
    */
   public String getFileName()
   {
      return engine.getData().getFilePath();
   }

   public byte[] getPayloadBytes()
   {
      return engine.getData().getBytes();
   }

   public String getContentType()
   {
      return engine.getData().getContentType();
   }

   public void setContentType(String type)
   {
      engine.getData().setContentType(type);
   }

   public void addAttachment(String path, String contentType)
   {
      engine.getAttachments().addElement(new Attachment(path, contentType));
   }

   public int getAttachmentCount()
   {
      return engine.getAttachments().size();
   }

   /**
    * The path of an attachment.
    */
   public String getAttachment(int index)
   {
      return ((Attachment) engine.getAttachments().elementAt(index)).getFileName();
   }

   // -- Security --

   /**
    * Our signing key: the entry of a key store (2 = PFX file) with this subject ("*" = the first
    * with a private key).
    */
   public void setSigningCert(int storeType, String store, String password, String subject)
   {
      engine.setSigningCertificate(new KeyCertificate(storeType, store, password, subject));
   }

   public void clearRecipientCerts()
   {
      engine.getRecipientCerts().clear();
   }

   /**
    * A certificate (file) of the partner to encrypt for.
    */
   public void addRecipientCertFile(String path)
   {
      engine.getRecipientCerts().addElement(new KeyCertificate(path));
   }

   public void addRecipientCert(byte[] certificate)
   {
      engine.getRecipientCerts().addElement(new KeyCertificate(certificate));
   }

   /**
    * The encryption algorithm; "" does not encrypt.
    */
   public void setEncryptionAlgorithm(String algorithm)
   {
      engine.setEncryptionAlgorithm(algorithm);
   }

   public void setSignatureAlgorithm(String algorithm)
   {
      engine.setSignatureAlgorithm(algorithm);
   }

   /**
    * 0 = no compression, 1 = zlib.
    */
   public void setCompressionFormat(int format)
   {
      engine.setCompressionType(format);
   }

   // -- MDN --

   public void setMdnTo(String value)
   {
      engine.setMdnTo(value);
   }

   public void setMdnOptions(String options)
   {
      engine.setMdnOptions(options);
   }

   /**
    * The URL where the partner delivers an asynchronous MDN.
    */
   public void setMdnDeliveryUrl(String url)
   {
      engine.setReceiptDeliveryOption(url);
   }

   /**
    * The certificate (file) that verifies the partner's signed receipt.
    */
   public void setReceiptSignerCertFile(String path)
   {
      engine.setSigningCert(new KeyCertificate(path));
   }

   public void setReceiptSignerCert(byte[] certificate)
   {
      engine.setSigningCert(new KeyCertificate(certificate));
   }

   /**
    * The directory where a send that asks for an asynchronous MDN leaves what the MDN is checked
    * against (a file named by the encoded message id), and where processReceipt looks for it.
    */
   public void setAsyncMdnDirectory(String dir)
   {
      engine.setAsyncMdnDir(dir);
   }

   // -- Transport --

   /**
    * The connection timeout in seconds.
    */
   public void setTimeout(int seconds)
   {
      engine.setTimeout(seconds);
   }

   /**
    * A TLS server certificate (file) to accept.
    */
   public void setSslAcceptServerCertFile(String path)
   {
      engine.setSslAcceptServerCert(new KeyCertificate(path));
   }

   public void setSslAcceptServerCert(byte[] certificate)
   {
      engine.setSslAcceptServerCert(new KeyCertificate(certificate));
   }

   /**
    * The TLS client certificate: the entry of a key store with this subject.
    */
   public void setSslCert(int storeType, String store, String password, String subject)
   {
      engine.setSslCert(new KeyCertificate(storeType, store, password, subject));
   }

   /**
    * The certificate (a file, or its text) that the server of GetSSLURL must present.
    */
   public void setSslAcceptServerCert(String certificate)
   {
      if (new File(certificate).exists())
         setSslAcceptServerCertFile(certificate);
      else
         setSslAcceptServerCert(StringBytes.getBytes(certificate));
   }

   public void setProxy(String host, int port, String user, String password)
   {
      engine.setProxyServer(host);
      engine.setProxyPort(port);
      engine.setProxyUser(user);
      engine.setProxyPassword(password);
   }

   /**
    * 0 basic, 1 digest, 2 proprietary, 3 none, 4 NTLM.
    */
   public void setProxyAuthScheme(int scheme)
   {
      engine.setProxyAuthScheme(scheme);
   }

   public void setProxyUser(String user)
   {
      engine.setProxyUser(user);
   }

   public void setProxyPassword(String password)
   {
      engine.setProxyPassword(password);
   }

   /**
    * 1 tunnel, 2 SOCKS4, 3 SOCKS5.
    */
   public void setFirewallType(int type)
   {
      engine.setFirewallType(type);
   }

   public void setFirewallHost(String host)
   {
      engine.setFirewallHost(host);
   }

   public void setFirewallPort(int port)
   {
      engine.setFirewallPort(port);
   }

   public void setFirewallUser(String user)
   {
      engine.setFirewallUser(user);
   }

   public void setFirewallPassword(String password)
   {
      engine.setFirewallPassword(password);
   }

   // -- Logs and restart --

   /**
    * The directory of the message logs; %MessageID% in it is replaced by the encoded message id.
    */
   public void setLogDirectory(String dir)
   {
      engine.setUrl(dir);
   }

   /**
    * The same as setLogDirectory.
    */
   public void setSentLog(String dir)
   {
      setLogDirectory(dir);
   }

   /**
    * The path of the message's log files, without extension.
    */
   public String getRequestPath()
   {
      return engine.getLogPath();
   }

   /**
    * Restart needs no option: a send is restartable whenever a restart directory is set.
    */
   public void setRestartOption(String option)
   {
   }

   /**
    * The directory of the restart files (<etag>.url, .headers, .body, .info); a send with it set
    * can be restarted.
    */
   public void setRestartDirectory(String dir)
   {
      engine.setRestartDir(dir);
   }

   /**
    * The same as setRestartDirectory.
    */
   public void setRestartDir(String dir)
   {
      setRestartDirectory(dir);
   }

   /**
    * The directory of the send's records: the restart directory.
    */
   public String getRestartDirectory()
   {
      return engine.restartDir;
   }

   public String getEtag()
   {
      return engine.getEtag();
   }

   /**
    * The etag of the restartable send to resume.
    */
   public void setEtag(String etag)
   {
      engine.setEtag(etag);
   }

   /**
    * The same as setEtag.
    */
   public void setETag(String etag)
   {
      setEtag(etag);
   }

   // -- Actions --

   /**
    * Sends the message and checks a synchronous MDN. With a restart directory the send is
    * restartable.
    */
   public void send()
   {
      engine.send();
   }

   /**
    * Resumes the restartable send of the etag (or starts a restartable send when there is none).
    */
   public void sendRestart()
   {
      engine.sendRestartable();
   }

   /**
    * The same as sendRestart.
    */
   public void restart()
   {
      sendRestart();
   }

   /**
    * Clears the message so that the object can be used again.
    */
   public void reset()
   {
      engine.resetState();
      requestLine = "";
   }

   /**
    * Reads an asynchronous MDN posted to us: its ids and message id.
    */
   public void readRequest(HttpServletRequest request)
   {
      engine.processRequest(request);
      requestLine = request.getMethod() + " " + request.getRequestURI() + " " + request.getProtocol() + "\r\n";
   }

   /**
    * Verifies the MDN read by readRequest against what the send left in the async-MDN directory.
    */
   public void processReceipt()
   {
      engine.verifyMdn();
   }

   // -- Results --

   /**
    * The engine's exceptions carry their whole text, so there is no further detail: "".
    */
   public String getErrorDetail()
   {
      return "";
   }

   /**
    * The MDN: its header lines, a blank line and its body; null when there is none.
    */
   public byte[] getMessageBytes()
   {
      MdnResponse mdn = engine.getMdn();
      if (mdn == null)
         return null;

      byte[] headers = StringBytes.getBytes(mdn.getHeaders() + "\r\n");
      byte[] message = new byte[headers.length + mdn.getBody().length];
      System.arraycopy(headers, 0, message, 0, headers.length);
      System.arraycopy(mdn.getBody(), 0, message, headers.length, mdn.getBody().length);
      return message;
   }

   /**
    * The first line of the MDN's HTTP message, with its CRLF: the request line of an asynchronous
    * MDN, or else the status line of the response to the send.
    */
   public String getStatusLine()
   {
      if (requestLine.length() > 0)
         return requestLine;
      return engine.getStatusLine() + "\r\n";
   }
}
