package PelvaLix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTP(S) client of the engine: POST and HEAD requests with extra header lines and a body from
 * bytes or a stream (fixed length, or chunked), the response status, headers and body, timeout,
 * basic or digest authentication, HTTP proxy or firewall (tunnel, SOCKS), and TLS. A TLS server
 * certificate that the JDK does not trust is accepted when AcceptAnyServerCert is set, when it is
 * the accepted server certificate (setSslAcceptServerCert) or one of the key store's, or when the
 * status interface (an HttpSender) accepts it. A client certificate is sent when setSslCert is set.
 * A response status of 300 or more, or a failed connection, is an AS2Exception with code 151.
 * The on* methods are the transfer events; they do nothing here, and subclasses pass them on.
 */
public class SenderBase extends ComponentBase
{
   /** An error reported during a request (reportError); the sender throws it at the end. */
   protected AS2Exception pendingError = null;

   protected TempFileCreator tempFiles = new TempFileCreator();

   /** Make one attempt only. The client never retries a request by itself. */
   public boolean singleAttempt = false;

   private Object statusInterface = null;

   private String remoteUrl = "";
   private String httpVersion = "1.1";
   private String userAgent = "";
   private String accept = "";
   private String from = "";
   private String referer = "";
   private String pragma = "";
   private String otherHeaders = "";
   private byte[] postData = null;
   private InputStream postStream = null;
   private long transferOffset = 0;
   private int bufferSize = 65536;
   private int inBufferSize = 0;
   private int outBufferSize = 0;
   private int timeout = 0;
   private boolean useIPv6 = false;
   private int followRedirects = 0;

   private boolean useChunkedEncoding = false;
   private int chunkSize = 65536;

   private int authScheme = 0;
   private String user = "";
   private String password = "";

   private String proxyServer = "";
   private int proxyPort = 80;
   private String proxyUser = "";
   private String proxyPassword = "";
   private int proxyAuthScheme = 0;

   private int firewallType = 0;
   private String firewallHost = "";
   private int firewallPort = 0;
   private String firewallUser = "";
   private String firewallPassword = "";

   private boolean acceptAnyServerCert = false;
   private KeyCertificate acceptedServerCert = null;
   private KeyCertificate sslCert = null;
   private CertificateStore keyStore = null;
   private int sslEnabledProtocols = 0;

   private int responseCode = 0;
   private String statusLine = "";
   private String responseHeaders = "";
   private byte[] responseBody = null;

   public SenderBase(Object statusInterface, Object config)
   {
      super(config);
      this.statusInterface = statusInterface;
   }

   // -- Request settings --

   public String getRemoteUrl()
   {
      return remoteUrl;
   }

   public void setRemoteUrl(String url)
   {
      remoteUrl = url == null ? "" : url;
   }

   /**
    * The same as setRemoteUrl. AS2Sender gives this name another meaning (its log directory), so
    * the client itself never calls it.
    */
   public void setUrl(String url) throws AS2Exception
   {
      setRemoteUrl(url);
   }

   public void setHttpVersion(String version)
   {
      httpVersion = version;
   }

   public String getUserAgent()
   {
      return userAgent;
   }

   public void setUserAgent(String agent)
   {
      userAgent = agent == null ? "" : agent;
   }

   public void setAccept(String value)
   {
      accept = value == null ? "" : value;
   }

   public String getFrom()
   {
      return from;
   }

   public void setFrom(String value)
   {
      from = value == null ? "" : value;
   }

   public void setReferer(String value)
   {
      referer = value == null ? "" : value;
   }

   public void setPragma(String value)
   {
      pragma = value == null ? "" : value;
   }

   /**
    * Extra header lines of the request ("Name: value", CRLF separated).
    */
   public void setOtherHeaders(String headers)
   {
      otherHeaders = headers == null ? "" : headers;
   }

   /**
    * The same as setOtherHeaders.
    */
   public void setHeaders(String headers)
   {
      setOtherHeaders(headers);
   }

   /**
    * The body to post as bytes; it takes the place of a stream.
    */
   public void setPostData(byte[] data)
   {
      postData = data;
   }

   /**
    * The same as setPostData.
    */
   public void setBody(byte[] data)
   {
      setPostData(data);
   }

   /**
    * The body to post as a stream, used when no bytes are set.
    */
   public void setPostStream(InputStream stream)
   {
      postStream = stream;
   }

   /**
    * The number of bytes of the body to skip before sending.
    */
   public void setTransferOffset(long offset)
   {
      transferOffset = offset;
   }

   /**
    * The size of the blocks the body is sent in.
    */
   public void setBufferSize(int size)
   {
      bufferSize = size;
   }

   /**
    * The connect and read timeout in seconds; 0 waits without limit.
    */
   public int getTimeout()
   {
      return timeout;
   }

   public void setTimeout(int seconds)
   {
      timeout = seconds;
   }

   /**
    * Kept for the callers; the JDK chooses the address family of a host itself.
    */
   public boolean isUseIPv6()
   {
      return useIPv6;
   }

   public void setUseIPv6(boolean value)
   {
      useIPv6 = value;
   }

   /**
    * 0 = do not follow redirects; 1 = follow them; 2 = follow them within the same scheme (the JDK
    * never follows a redirect to another scheme).
    */
   public int getFollowRedirects()
   {
      return followRedirects;
   }

   public void setFollowRedirects(int value)
   {
      followRedirects = value;
   }

   /**
    * True when redirects are followed (FollowRedirects is not 0).
    */
   public boolean isAutoRedirect()
   {
      return followRedirects != 0;
   }

   public void setAutoRedirect(boolean value)
   {
      followRedirects = value ? 1 : 0;
   }

   /**
    * True when the body is sent in chunks (UseChunkedEncoding).
    */
   public boolean isChunkedTransfer()
   {
      return useChunkedEncoding;
   }

   /**
    * 0 = basic (sent with the request), 1 = digest (answered when the server asks).
    */
   public int getAuthScheme()
   {
      return authScheme;
   }

   public void setAuthScheme(int scheme)
   {
      authScheme = scheme;
   }

   public String getUser()
   {
      return user;
   }

   public void setUser(String value)
   {
      user = value == null ? "" : value;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String value)
   {
      password = value == null ? "" : value;
   }

   /**
    * 1 = tunnel through an HTTP proxy, 2 = SOCKS4, 3 = SOCKS5 (the JDK's SOCKS client picks the
    * version and takes no credentials per connection); 0 = none.
    */
   public void setFirewallType(int type)
   {
      firewallType = type;
   }

   public void setFirewallHost(String host)
   {
      firewallHost = host == null ? "" : host;
   }

   public void setFirewallPort(int port)
   {
      firewallPort = port;
   }

   public void setFirewallUser(String value)
   {
      firewallUser = value == null ? "" : value;
   }

   public void setFirewallPassword(String value)
   {
      firewallPassword = value == null ? "" : value;
   }

   public void setProxyServer(String host)
   {
      proxyServer = host == null ? "" : host;
   }

   public void setProxyPort(int port)
   {
      proxyPort = port;
   }

   public void setProxyUser(String value)
   {
      proxyUser = value == null ? "" : value;
   }

   public void setProxyPassword(String value)
   {
      proxyPassword = value == null ? "" : value;
   }

   /**
    * 0 = basic (sent with the request), 3 = none; the others (1 digest, 2 proprietary, 4 NTLM)
    * are answered by the JDK when the proxy asks, as far as it knows them.
    */
   public void setProxyAuthScheme(int scheme)
   {
      proxyAuthScheme = scheme;
   }

   public void setAcceptAnyServerCert(boolean value)
   {
      acceptAnyServerCert = value;
   }

   /**
    * The TLS server certificate to accept.
    */
   public void setSslAcceptServerCert(KeyCertificate cert)
   {
      acceptedServerCert = cert;
   }

   /**
    * The TLS client certificate (with its private key).
    */
   public void setSslCert(KeyCertificate cert)
   {
      sslCert = cert;
   }

   /**
    * A store whose certificates are accepted as TLS server certificates.
    */
   public void setKeyStore(CertificateStore store)
   {
      keyStore = store;
   }

   /**
    * Clears the request (URL, headers, body) and the response; the connection settings stay.
    */
   public void reset()
   {
      remoteUrl = "";
      otherHeaders = "";
      postData = null;
      postStream = null;
      transferOffset = 0;
      pendingError = null;
      clearResponse();
   }

   private void clearResponse()
   {
      responseCode = 0;
      statusLine = "";
      responseHeaders = "";
      responseBody = null;
   }

   // -- Response --

   /**
    * The response header lines ("Name: value\r\n"), without the status line.
    */
   public String getResponseHeaders()
   {
      return responseHeaders;
   }

   public byte[] getResponseBody()
   {
      return responseBody;
   }

   /**
    * Sets the response body.
    */
   public void setResultData(byte[] data)
   {
      responseBody = data;
   }

   /**
    * The status line of the last response ("HTTP/1.1 200 OK").
    */
   public String getStatusLine()
   {
      return statusLine;
   }

   /**
    * The bytes that end the body on the wire: the last chunk of a chunked transfer.
    */
   public byte[] getTrailer()
   {
      return useChunkedEncoding ? StringBytes.getBytes("0\r\n\r\n") : EMPTY_DATA;
   }

   /**
    * Records an error of a processing stage; the request that is running fails with it.
    */
   public void reportError(int code, String message)
   {
      pendingError = new AS2Exception(code, message);
   }

   // -- Events (no-ops here) --

   public void onConnected(int statusCode, String description)
   {
   }

   public void onDisconnected(int statusCode, String description)
   {
   }

   public void onStatus(int httpCode, String statusLine)
   {
   }

   public void onHeader(String field, String value)
   {
   }

   public void onStartTransfer(int direction)
   {
   }

   public void onEndTransfer(int direction)
   {
   }

   public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data)
   {
   }

   /**
    * Each block of the body as it is sent; lastOnly is set on the call after the last block.
    */
   public void onTransferData(byte[] data, boolean lastOnly)
   {
   }

   /**
    * Each chunk of a chunked body as it is sent.
    */
   public void onTransferChunk(int length, byte[] data)
   {
   }

   // -- Requests --

   /**
    * Posts the body to the URL and reads the response.
    */
   public void sendPost(String url) throws AS2Exception
   {
      transfer("POST", url, true);
   }

   /**
    * The same as sendPost.
    */
   public void post(String url) throws AS2Exception
   {
      sendPost(url);
   }

   /**
    * Sends a HEAD request with the headers and reads the response headers.
    */
   public void sendHead(String url) throws AS2Exception
   {
      transfer("HEAD", url, false);
   }

   /**
    * Requests the URL (GET), so that its TLS server certificate is checked as for a post.
    */
   public void retrieveSslCertificate(String url) throws AS2Exception
   {
      transfer("GET", url, false);
   }

   /**
    * The request line and headers of a request with this method, as they are sent, ending with the
    * blank line.
    */
   public String buildRequestHeaders(String method) throws AS2Exception
   {
      URL target = toUrl(remoteUrl);
      String path = target.getFile().length() == 0 ? "/" : target.getFile();
      String host = target.getHost() + (target.getPort() == -1 ? "" : ":" + target.getPort());

      return method + " " + path + " HTTP/" + httpVersion + "\r\n"
            + HeaderList.format("Host", host)
            + HeaderList.format("User-Agent", userAgent)
            + HeaderList.format("Accept", accept)
            + HeaderList.format("From", from)
            + HeaderList.format("Referer", referer)
            + HeaderList.format("Pragma", pragma)
            + (authScheme == 0 && user.length() > 0 ? HeaderList.format("Authorization", basicCredentials(user, password)) : "")
            + otherHeaders
            + (useChunkedEncoding && method.equals("POST") ? HeaderList.format("Transfer-Encoding", "chunked") : "")
            + "\r\n";
   }

   public byte[] buildRequestHeaderBytes(String method) throws AS2Exception
   {
      return StringBytes.getBytes(buildRequestHeaders(method));
   }

   private static String basicCredentials(String name, String secret)
   {
      return "Basic " + Base64.getEncoder().encodeToString(StringBytes.getUtf8Bytes(name + ":" + secret));
   }

   private static URL toUrl(String url) throws AS2Exception
   {
      try
      {
         return new URL(url);
      }
      catch (IOException e)
      {
         throw new AS2Exception(e, 151, "Invalid URL: " + url);
      }
   }

   private void transfer(String method, String url, boolean withBody) throws AS2Exception
   {
      pendingError = null;
      clearResponse();

      HttpURLConnection connection = null;
      try
      {
         connection = open(toUrl(url));
         connection.setRequestMethod(method);

         InputStream body = null;
         long length = -1;
         if (withBody)
         {
            connection.setDoOutput(true);
            if (postData != null)
               body = new ByteArrayInputStream(postData);
            else if (postStream != null)
               body = postStream;
            else
               body = new ByteArrayInputStream(EMPTY_DATA);

            if (transferOffset > 0)
               body.skip(transferOffset);

            if (useChunkedEncoding)
            {
               connection.setChunkedStreamingMode(chunkSize);
            }
            else
            {
               if (!(body instanceof ByteArrayInputStream) && !(body instanceof FileInputStream))
                  body = new ByteArrayInputStream(body.readAllBytes());
               length = body.available();
               connection.setFixedLengthStreamingMode(length);
            }
         }

         connection.connect();
         onConnected(0, "Connected to " + url);

         if (withBody)
            writeBody(connection, body, length);

         readResponse(connection, method);
      }
      catch (IOException e)
      {
         throw new AS2Exception(e, 151, "HTTP transfer to " + url + " failed: " + AS2Exception.describe(e));
      }
      finally
      {
         if (connection != null)
            connection.disconnect();
      }

      onDisconnected(responseCode, statusLine);

      if (responseCode >= 300)
         throw new AS2Exception(151, "HTTP error: " + statusLine);
   }

   private void writeBody(HttpURLConnection connection, InputStream body, long length) throws IOException
   {
      onStartTransfer(0);

      OutputStream out = connection.getOutputStream();
      byte[] buffer = new byte[outBufferSize > 0 ? outBufferSize : bufferSize];
      long sent = 0;
      int read;

      while ((read = body.read(buffer, 0, buffer.length)) > 0)
      {
         byte[] block = Arrays.copyOf(buffer, read);
         out.write(block);
         sent += read;

         onTransferData(block, false);
         if (useChunkedEncoding)
            onTransferChunk(read, block);
         onTransfer(0, sent, length > 0 ? (int) (sent * 100 / length) : 0, block);
      }
      out.close();

      onTransferData(EMPTY_DATA, true);
      onEndTransfer(0);
   }

   private void readResponse(HttpURLConnection connection, String method) throws IOException
   {
      responseCode = connection.getResponseCode();
      statusLine = connection.getHeaderField(0) == null ? "" + responseCode : connection.getHeaderField(0);
      onStatus(responseCode, statusLine);

      StringBuffer headers = new StringBuffer();
      for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
      {
         String name = connection.getHeaderFieldKey(i);
         String value = connection.getHeaderField(i);
         headers.append(HeaderList.format(name, value));
         onHeader(name, value);
      }
      responseHeaders = headers.toString();

      if (method.equals("HEAD"))
      {
         responseBody = EMPTY_DATA;
         return;
      }

      onStartTransfer(1);
      InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      if (in != null)
      {
         byte[] buffer = new byte[inBufferSize > 0 ? inBufferSize : bufferSize];
         int read;
         while ((read = in.read(buffer)) > 0)
         {
            received.write(buffer, 0, read);
            onTransfer(1, received.size(), 0, Arrays.copyOf(buffer, read));
         }
         in.close();
      }
      responseBody = received.toByteArray();
      onEndTransfer(1);
   }

   private HttpURLConnection open(URL target) throws IOException, AS2Exception
   {
      Proxy proxy = Proxy.NO_PROXY;
      if (firewallType == 1 && firewallHost.length() > 0)
         proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(firewallHost, firewallPort));
      else if ((firewallType == 2 || firewallType == 3) && firewallHost.length() > 0)
         proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(firewallHost, firewallPort));
      else if (proxyServer.length() > 0)
         proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));

      HttpURLConnection connection = (HttpURLConnection) target.openConnection(proxy);
      connection.setConnectTimeout(timeout * 1000);
      connection.setReadTimeout(timeout * 1000);
      connection.setInstanceFollowRedirects(followRedirects != 0);
      connection.setUseCaches(false);
      // One connection per request: otherwise the JDK hands a connection whose response was read
      // to the next request to this server from this JVM, even while the server is still busy
      // with it (a receiver in this JVM posting its async MDN before it has answered us).
      connection.setRequestProperty("Connection", "close");

      if (connection instanceof HttpsURLConnection)
         setupTls((HttpsURLConnection) connection);

      if (userAgent.length() > 0)
         connection.setRequestProperty("User-Agent", userAgent);
      if (accept.length() > 0)
         connection.setRequestProperty("Accept", accept);
      if (from.length() > 0)
         connection.setRequestProperty("From", from);
      if (referer.length() > 0)
         connection.setRequestProperty("Referer", referer);
      if (pragma.length() > 0)
         connection.setRequestProperty("Pragma", pragma);

      // Basic credentials go with the request; digest (and proxy schemes the JDK knows) are
      // answered when the server or proxy asks.
      if (user.length() > 0 && authScheme == 0)
         connection.setRequestProperty("Authorization", basicCredentials(user, password));

      String proxyName = firewallType == 1 ? firewallUser : proxyUser;
      String proxySecret = firewallType == 1 ? firewallPassword : proxyPassword;
      if (proxyName.length() > 0 && proxyAuthScheme == 0 && proxy.type() == Proxy.Type.HTTP)
         connection.setRequestProperty("Proxy-Authorization", basicCredentials(proxyName, proxySecret));

      if ((user.length() > 0 && authScheme != 0) || (proxyName.length() > 0 && proxyAuthScheme != 0 && proxyAuthScheme != 3))
      {
         connection.setAuthenticator(new Authenticator()
         {
            protected PasswordAuthentication getPasswordAuthentication()
            {
               if (getRequestorType() == RequestorType.PROXY)
                  return new PasswordAuthentication(proxyName, proxySecret.toCharArray());
               return new PasswordAuthentication(user, password.toCharArray());
            }
         });
      }

      Vector headers = new Vector();
      HeaderList.parseInto(headers, otherHeaders);
      for (int i = 0; i < headers.size(); i++)
      {
         HeaderParam header = (HeaderParam) headers.elementAt(i);
         // The JDK writes Content-Length and Transfer-Encoding itself.
         if (!header.matchesName("Content-Length") && !header.matchesName("Transfer-Encoding"))
            connection.addRequestProperty(header.getName(), header.getValue());
      }

      return connection;
   }

   // -- TLS --

   private void setupTls(HttpsURLConnection connection) throws IOException
   {
      try
      {
         final ServerTrust trust = new ServerTrust();

         KeyManagerFactory keyManagers = null;
         if (sslCert != null && sslCert.hasPrivateKey())
         {
            KeyStore clientStore = KeyStore.getInstance("PKCS12");
            clientStore.load(null, null);
            clientStore.setKeyEntry("client", sslCert.getPrivateKey(), new char[0], new java.security.cert.Certificate[] { sslCert.getCertificate() });
            keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(clientStore, new char[0]);
         }

         SSLContext context = SSLContext.getInstance("TLS");
         context.init(keyManagers == null ? null : keyManagers.getKeyManagers(), new TrustManager[] { trust }, null);

         SSLSocketFactory factory = context.getSocketFactory();
         if (sslEnabledProtocols != 0)
            factory = new ProtocolSocketFactory(factory, protocolNames(sslEnabledProtocols));

         connection.setSSLSocketFactory(factory);

         final HostnameVerifier defaultVerifier = connection.getHostnameVerifier();
         connection.setHostnameVerifier(new HostnameVerifier()
         {
            public boolean verify(String host, SSLSession session)
            {
               return trust.acceptedHere || defaultVerifier.verify(host, session);
            }
         });
      }
      catch (IOException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new IOException("TLS setup failed: " + AS2Exception.describe(e), e);
      }
   }

   // The protocol names of the SSLEnabledProtocols bits.
   private static String[] protocolNames(int mask)
   {
      ArrayList names = new ArrayList();
      if ((mask & 0x0C) != 0) names.add("SSLv2Hello");
      if ((mask & 0x30) != 0) names.add("SSLv3");
      if ((mask & 0xC0) != 0) names.add("TLSv1");
      if ((mask & 0x300) != 0) names.add("TLSv1.1");
      if ((mask & 0xC00) != 0) names.add("TLSv1.2");
      if ((mask & 0x3000) != 0) names.add("TLSv1.3");
      return (String[]) names.toArray(new String[0]);
   }

   /**
    * Trusts what the JDK trusts, and else a certificate accepted by the settings or the status
    * interface. acceptedHere tells that the JDK did not trust it, so the host name is not checked
    * either.
    */
   private class ServerTrust implements X509TrustManager
   {
      private X509TrustManager jdkTrust = null;
      boolean acceptedHere = false;

      ServerTrust() throws Exception
      {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init((KeyStore) null);
         for (TrustManager manager : factory.getTrustManagers())
         {
            if (manager instanceof X509TrustManager)
               jdkTrust = (X509TrustManager) manager;
         }
      }

      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
         jdkTrust.checkClientTrusted(chain, authType);
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
         try
         {
            jdkTrust.checkServerTrusted(chain, authType);
            return;
         }
         catch (CertificateException e)
         {
            byte[] server = chain[0].getEncoded();
            boolean[] accept = { acceptAnyServerCert };

            if (!accept[0] && acceptedServerCert != null)
               accept[0] = Arrays.equals(server, acceptedServerCert.getEncoded());

            if (!accept[0] && keyStore != null)
            {
               Vector aliases = keyStore.getAliases();
               for (int i = 0; i < aliases.size() && !accept[0]; i++)
                  accept[0] = Arrays.equals(server, keyStore.getCertificate((String) aliases.elementAt(i)).getEncoded());
            }

            if (!accept[0] && statusInterface instanceof HttpSender)
            {
               ((HttpSender) statusInterface).checkServerCertificate(server,
                     chain[0].getSubjectX500Principal().getName(),
                     chain[0].getIssuerX500Principal().getName(),
                     AS2Exception.describe(e), accept);
            }

            if (!accept[0])
               throw e;

            acceptedHere = true;
         }
      }

      public X509Certificate[] getAcceptedIssuers()
      {
         return jdkTrust.getAcceptedIssuers();
      }
   }

   /**
    * Limits each socket to the given protocols, among those the JDK enables; when none of them is
    * enabled, the JDK's protocols stay.
    */
   private static class ProtocolSocketFactory extends SSLSocketFactory
   {
      private final SSLSocketFactory factory;
      private final String[] protocols;

      ProtocolSocketFactory(SSLSocketFactory factory, String[] protocols)
      {
         this.factory = factory;
         this.protocols = protocols;
      }

      private Socket enable(Socket socket)
      {
         if (socket instanceof SSLSocket)
         {
            SSLSocket ssl = (SSLSocket) socket;
            ArrayList enabled = new ArrayList(Arrays.asList(protocols));
            enabled.retainAll(Arrays.asList(ssl.getEnabledProtocols()));
            if (enabled.size() > 0)
               ssl.setEnabledProtocols((String[]) enabled.toArray(new String[0]));
         }
         return socket;
      }

      public String[] getDefaultCipherSuites()
      {
         return factory.getDefaultCipherSuites();
      }

      public String[] getSupportedCipherSuites()
      {
         return factory.getSupportedCipherSuites();
      }

      public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
      {
         return enable(factory.createSocket(socket, host, port, autoClose));
      }

      public Socket createSocket(String host, int port) throws IOException
      {
         return enable(factory.createSocket(host, port));
      }

      public Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort) throws IOException
      {
         return enable(factory.createSocket(host, port, localHost, localPort));
      }

      public Socket createSocket(java.net.InetAddress host, int port) throws IOException
      {
         return enable(factory.createSocket(host, port));
      }

      public Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort) throws IOException
      {
         return enable(factory.createSocket(address, port, localAddress, localPort));
      }
   }

   // -- Properties --

   // A number as config values write it (decimal or 0x hex); "" is 0.
   private static int number(String text) throws AS2Exception
   {
      return text.length() == 0 ? 0 : new PropertyAccess("value=" + text).getInt();
   }

   /**
    * The same as getSetProperty.
    */
   @Override
   protected String configure(PropertyAccess property) throws AS2Exception
   {
      return getSetProperty(property);
   }

   /**
    * The client's properties: UseChunkedEncoding, ChunkSize, AcceptAnyServerCert, Timeout,
    * SSLEnabledProtocols, ProxyServer, ProxyPort, ProxyUser, ProxyPassword, ProxyAuthScheme,
    * FirewallData ("type=1; host=h; port=8080; user=u; password=p"),
    * InBufferSize and OutBufferSize. Other names go to the base.
    */
   protected String getSetProperty(PropertyAccess property) throws AS2Exception
   {
      if (property.isNamed("UseChunkedEncoding"))
      {
         if (property.isGet()) return Boolean.toString(useChunkedEncoding);

         useChunkedEncoding = property.getBoolean();
      }
      else if (property.isNamed("ChunkSize"))
      {
         if (property.isGet()) return "" + chunkSize;

         chunkSize = property.getInt();
      }
      else if (property.isNamed("AcceptAnyServerCert"))
      {
         if (property.isGet()) return Boolean.toString(acceptAnyServerCert);

         acceptAnyServerCert = property.getBoolean();
      }
      else if (property.isNamed("Timeout"))
      {
         if (property.isGet()) return "" + timeout;

         timeout = property.getInt();
      }
      else if (property.isNamed("SSLEnabledProtocols"))
      {
         if (property.isGet()) return "" + sslEnabledProtocols;

         sslEnabledProtocols = property.getInt();
      }
      else if (property.isNamed("ProxyServer"))
      {
         if (property.isGet()) return proxyServer;

         setProxyServer(property.getString());
      }
      else if (property.isNamed("ProxyPort"))
      {
         if (property.isGet()) return "" + proxyPort;

         proxyPort = property.getInt();
      }
      else if (property.isNamed("ProxyUser"))
      {
         if (property.isGet()) return proxyUser;

         setProxyUser(property.getRawString());
      }
      else if (property.isNamed("ProxyPassword"))
      {
         if (property.isGet()) return proxyPassword;

         setProxyPassword(property.getRawString());
      }
      else if (property.isNamed("ProxyAuthScheme"))
      {
         if (property.isGet()) return "" + proxyAuthScheme;

         proxyAuthScheme = property.getInt();
      }
      else if (property.isNamed("FirewallData"))
      {
         if (property.isGet())
            return "type=" + firewallType + "; host=\"" + firewallHost + "\"; port=" + firewallPort + "; user=\"" + firewallUser + "\"";

         Vector values = HeaderParam.parseList(property.getRawString());
         setFirewallType(number(HeaderParam.findValue(values, "type")));
         setFirewallHost(HeaderParam.findValue(values, "host"));
         setFirewallPort(number(HeaderParam.findValue(values, "port")));
         setFirewallUser(HeaderParam.findValue(values, "user"));
         setFirewallPassword(HeaderParam.findValue(values, "password"));
      }
      else if (property.isNamed("InBufferSize"))
      {
         if (property.isGet()) return "" + inBufferSize;

         inBufferSize = property.getInt();
      }
      else if (property.isNamed("OutBufferSize"))
      {
         if (property.isGet()) return "" + outBufferSize;

         outBufferSize = property.getInt();
      }
      else
      {
         return super.configure(property);
      }

      return "";
   }
}
