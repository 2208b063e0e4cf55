/*
 * Builds configured PelvaLix send and receive message objects from the local profile (SelfConfig),
 * one partner's settings and the license, and adds helpers used around a transfer. buildSendConfig
 * and buildReceiveConfig each create a new LenientCallbacks, hand it to the message object, and
 * may later set its acceptAnyServerCert flag from the partner's SSL accept setting. Features such
 * as the alternate certificate and local identifier, restart, chunked encoding, the feed value,
 * proxy settings and HTTP authentication are applied only when license.getPaidVersion() is above
 * zero. The other helpers pick a content type, add custom headers, strip status suffixes from file
 * names and check that a received message's AS2-To and AS2-From match this partner pairing.
 */
package belvomex.as2ops;

import PelvaLix.AS2Sender;
import PelvaLix.As2Exception;
import PelvaLix.As2Util;
import PelvaLix.FileProcessor;
import PelvaLix.InboundMessage;
import PelvaLix.OutboundMessage;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * Holds only static methods and no fields, so each call works on the objects it is given or
 * creates.
 */
class As2ConnectionConfig {

    /**
     * Settings are applied in a fixed order that matters: the HTTPS license check throws before
     * the URL is set, the encryption algorithm is first set to 3DES and replaced only for paid
     * licenses, and the callbacks flag must be decided before it is written as
     * AcceptAnyServerCert. Example: a free license with encryption on and a partner algorithm of
     * AES ends with 3DES.
     */
    public static OutboundMessage buildSendConfig(
            SelfConfig self,
            As2PartnerSettings partner,
            LicenseInfo license,
            TaskFeedConfig feedConfig)
            throws RSBException {
        LenientCallbacks callbacks = new LenientCallbacks();
        OutboundMessage config = new OutboundMessage(callbacks);

        if (partner.isForceFipsCompliance())
            config.setConfig("UseFipsCompliantAPI=true");

        // With a free license, a configured local identifier such as "ACME-EDI" is ignored and the
        // profile's organisation name is sent as AS2-From.
        if (license.getPaidVersion() > 0 && !As2Util.isEmpty(partner.getLocalAs2Identifier()))
            config.setAs2From(partner.getLocalAs2Identifier());
        else
            config.setAs2From(self.getOrgName());

        if (partner.isSignOutgoing()) {
            // The partner's alternate certificate is used only on a paid license and only when it
            // is set; otherwise the profile's own certificate, password and subject sign the
            // message.
            if (license.getPaidVersion() > 0 && !As2Util.isEmpty(partner.getAlternateCert())) {
                config.setSigningCert(2, partner.getAlternateCert(), partner.getAlternateCertPassword(),
                        partner.getAlternateCertSubject());
            } else {
                config.setSigningCert(2, self.getCertificate(), self.getCertPassword(), self.getCertSubject());
            }
        }

        // An empty or null partner AS2 identifier falls back to the partner's organisation name
        // for AS2-To.
        if (partner.getAs2Identifier() != null && partner.getAs2Identifier().length() > 0)
            config.setAs2To(partner.getAs2Identifier());
        else
            config.setAs2To(partner.getOrgName());

        if (partner.getUrl().toUpperCase().startsWith("HTTPS:") && license.getPaidVersion() <= 0)
            throw As2Utils.createException("SendFile",
                    "This partner uses SSL, which is a paid feature. Please purchase a license in order to send files to this partner.");

        config.setUrl(partner.getUrl());

        if (partner.isEncryptOutgoing()) {
            String certLocation = partner.getEncryptCert();

            // An empty value or "*" adds no recipient certificate and leaves the existing list
            // alone.
            if (!As2Util.isEmpty(certLocation) && !"*".equals(certLocation)) {
                File certFile = new File(certLocation);

                // The list is cleared first, so this partner's certificate is the only one added
                // here.
                config.clearRecipientCerts();

                // the setting is either a certificate file path or the certificate text itself
                if (certFile.exists())
                    config.addRecipientCertFile(certLocation);
                else
                    config.addRecipientCert(As2Util.getBytes(certLocation, "US-ASCII"));
            }

            // This default remains on free licenses; paid licenses replace it with the partner's
            // algorithm further down.
            config.setEncryptionAlgorithm("3DES");
        } else {
            // An empty algorithm is set when encryption is off.
            config.setEncryptionAlgorithm("");
        }

        if (partner.isCompressOutgoing())
            config.setCompressionFormat(1);

        config.setTimeout(partner.getConnectionTimeout());

        // "*" only sets the callbacks flag and loads nothing. "TRUSTED" sets nothing at all. Any
        // other non-empty value is treated as a file path if such a file exists, otherwise as
        // certificate text.
        String sslAcceptCert = partner.getSslAcceptCert();
        if (!As2Util.isEmpty(sslAcceptCert)) {
            if (sslAcceptCert.equals("*"))
                callbacks.acceptAnyServerCert = true;
            else if (!sslAcceptCert.equals("TRUSTED"))
                if ((new File(sslAcceptCert)).exists())
                    config.setSslAcceptServerCertFile(sslAcceptCert);
                else
                    config.setSslAcceptServerCert(As2Util.getBytes(sslAcceptCert, "US-ASCII"));
        }

        if (!As2Util.isEmpty(partner.getSendOption()))
            config.setSendOption(partner.getSendOption());

        if (!As2Util.isEmpty(partner.getSentLog()))
            config.setLogDirectory(partner.getSentLog());

        // Restart is configured only when all three hold: a paid license, restart enabled for the
        // partner, and a non-empty restart directory.
        if (license.getPaidVersion() > 0) {
            if (partner.isSupportRestart() && !As2Util.isEmpty(partner.getRestartDir())) {
                config.setRestartOption("");
                config.setRestartDirectory(partner.getRestartDir());
            }
        }

        // On paid licenses, chunked encoding follows the partner setting and the chunk size is
        // 0x10000, which is 65536 bytes. When chunking is on and chunked requests are not to be
        // logged, logging is cut down to status, errors and MDN. On free licenses chunking is
        // always off.
        if (license.getPaidVersion() > 0) {
            config.setConfig("UseChunkedEncoding=" + partner.isSupportChunkedEncoding());
            config.setConfig("ChunkSize=0x10000");
            if (partner.isSupportChunkedEncoding() && !partner.isLogChunkedRequest())
                config.setConfig("logoptions=status|errors|mdn");
        } else
            config.setConfig("UseChunkedEncoding=false");

        // This reads the flag set in the SSL accept block above, so it must stay after that block.
        config.setConfig("AcceptAnyServerCert=" + callbacks.acceptAnyServerCert);

        // Overrides the 3DES default set earlier, but only for paid licenses with encryption on.
        if (partner.isEncryptOutgoing() && license.getPaidVersion() > 0)
            config.setEncryptionAlgorithm(partner.getEncryptionAlgorithm());

        if (!As2Util.isEmpty(partner.getSignatureAlgorithm()) && license.getPaidVersion() > 0)
            config.setSignatureAlgorithm(partner.getSignatureAlgorithm());

        config.setConfig("AS2Version=" + partner.getAs2Version());

        // When the profile has no email address, a fixed placeholder address is still given as the
        // MDN recipient.
        if (partner.isRequestMdn()) {
            if (As2Util.isEmpty(self.getEmail()))
                config.setMdnTo("request-mdn@none.org");
            else
                config.setMdnTo(self.getEmail());

            // For an asynchronous MDN, the return URL comes from the profile and the pending-info
            // directory comes from the partner.
            if (!partner.isMdnSync()) {
                config.setMdnDeliveryUrl(self.getAsyncMdnUrl());
                config.setAsyncMdnDirectory(partner.getPendingInfoDir());
            }

            // Clearing the MDN options asks for an unsigned receipt. When a signed receipt is
            // wanted, the partner's options are used if they are set.
            if (!partner.isMdnSigned()) {
                config.setMdnOptions("");
            } else {
                if (!As2Util.isEmpty(partner.getMdnOptions()))
                    config.setMdnOptions(partner.getMdnOptions());

                String cert;

                // The receipt signer certificate is the partner's alternate signing certificate
                // when set, otherwise its encryption certificate. Each is read as a file path if
                // the file exists, otherwise as certificate text, and "*" or empty loads nothing.
                if (As2Util.isEmpty(partner.getAltSignCert())) {
                    cert = partner.getEncryptCert();
                    if (!As2Util.isEmpty(cert) && !"*".equals(cert))
                        if ((new File(cert)).exists())
                            config.setReceiptSignerCertFile(cert);
                        else
                            config.setReceiptSignerCert(As2Util.getBytes(cert, "US-ASCII"));
                } else {
                    cert = partner.getAltSignCert();
                    if (!As2Util.isEmpty(cert) && !"*".equals(cert))
                        if ((new File(cert)).exists())
                            config.setReceiptSignerCertFile(cert);
                        else
                            config.setReceiptSignerCert(As2Util.getBytes(cert, "US-ASCII"));
                }
            }
        }

        // The suffix always starts with "@": a setting of "abc" becomes "@abc", and "@abc" is kept
        // as it is.
        String messageId = partner.getMessageId();
        if (!As2Util.isEmpty(messageId))
            if (messageId.startsWith("@"))
                config.setMessageIdSuffix(messageId);
            else
                config.setMessageIdSuffix("@" + messageId);

        // The protocol set is changed only when the partner allows SSL v2.
        if (partner.isAllowSslV2())
            config.setConfig("SSLEnabledProtocols=0xFC");

        if (!As2Util.isEmpty(partner.getEncodeTempDir()))
            config.setConfig("EncodeToTempDir=" + partner.getEncodeTempDir());

        // The feed value, proxy settings and HTTP or SSL client authentication are applied only on
        // paid licenses.
        if (license.getPaidVersion() > 0) {
            if (feedConfig.hasValue())
                config.setFeedValue(feedConfig.getValue());

            applyProxyOptions(config, self);
            applyAuthOptions(config, partner);
        }

        // Set last on every config this method returns.
        config.setConfig("HashLogNames=true");
        return config;
    }

    /**
     * The firewall type is lowercased, so a null type would throw before any check. "http" sets up
     * a proxy with a port argument of 80 and maps the scheme names basic, digest, proprietary,
     * none and ntlm to 0 to 4; any other scheme sets no scheme. Other types set the firewall type
     * and port: tunnel with 80, socks4 and socks5 with 1080. An unknown type still sets the host,
     * user and password but no type or port.
     */
    private static void applyProxyOptions(
            OutboundMessage config,
            SelfConfig self)
            throws RSBException {
        String firewallType = self.getFirewallType().toLowerCase();
        String server = self.getFirewallServer();
        String user = self.getFirewallUser();
        String pwd = self.getFirewallPassword();
        if (!As2Util.isEmpty(firewallType) && !"none".equals(firewallType))
            if ("http".equals(firewallType)) {
                config.setProxy(server, self.getFirewallPort(80), user, pwd);

                String scheme = self.getProxyAuthScheme().toLowerCase();
                if ("basic".equals(scheme)) {
                    config.setProxyAuthScheme(0);
                } else if ("digest".equals(scheme)) {
                    config.setProxyAuthScheme(1);
                } else if ("proprietary".equals(scheme)) {
                    config.setProxyAuthScheme(2);
                } else if ("none".equals(scheme)) {
                    config.setProxyAuthScheme(3);
                } else if ("ntlm".equals(scheme)) {
                    config.setProxyAuthScheme(4);
                }

                config.setProxyUser(user);
                config.setProxyPassword(pwd);
            } else {
                if ("tunnel".equals(firewallType)) {
                    config.setFirewallType(1);
                    config.setFirewallPort(self.getFirewallPort(80));
                } else if ("socks4".equals(firewallType)) {
                    config.setFirewallType(2);
                    config.setFirewallPort(self.getFirewallPort(1080));
                } else if ("socks5".equals(firewallType)) {
                    config.setFirewallType(3);
                    config.setFirewallPort(self.getFirewallPort(1080));
                }

                config.setFirewallHost(server);
                config.setFirewallUser(user);
                config.setFirewallPassword(pwd);
            }
    }

    /**
     * The SSL client certificate is loaded only when a file is named. With HTTP authentication on,
     * "digest" in any case gives AuthScheme=1 and any other type gives 0. The auth type must be
     * non-null here, because it is lowercased.
     */
    private static void applyAuthOptions(
            OutboundMessage config,
            As2PartnerSettings partner)
            throws RSBException {
        String sslClientCertFile = partner.getSslClientCertFile();

        if (!As2Util.isEmpty(sslClientCertFile))
            config.setSslCert(2, sslClientCertFile, partner.getSslClientCertPwd(),
                    partner.getSslClientCertSubject());

        if (partner.isUseHttpAuth()) {
            String httpAuthType = partner.getHttpAuthType().toLowerCase();
            if ("digest".equals(httpAuthType))
                config.setConfig("AuthScheme=1");
            else
                config.setConfig("AuthScheme=0");

            config.setConfig("User=" + partner.getHttpAuthUser());

            config.setConfig("Password=" + partner.getHttpAuthPassword());
        }
    }

    /**
     * Each entry in the profile's extension table is expanded as an outbound template against this
     * config and file. A key of "subject", in any case, sets the message subject; every other key
     * becomes a header. A null table does nothing, and Hashtable enumeration gives no fixed header
     * order.
     */
    public static void applyCustomHeaders(
            OutboundMessage config,
            String outboundFile,
            SelfConfig self)
            throws RSBException {
        Hashtable customHeaders = self.getExtensionTable();
        if (customHeaders == null)
            return;

        Enumeration keys = customHeaders.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = FileProcessor.expandOutboundTemplate((String) customHeaders.get(key), config, outboundFile,
                    self);

            if (key.toLowerCase().equals("subject"))
                config.setSubject(value);
            else
                config.addHeader(key, value);
        }
    }

    /**
     * Mirrors buildSendConfig for incoming messages. Requirements for encryption and signing come
     * from the partner, the decryption certificate and signer certificate are chosen, and SSL,
     * directories, SMTP and paid-only options are applied. HashLogNames is set last.
     */
    public static InboundMessage buildReceiveConfig(RSBContext context, SelfConfig self,
            As2PartnerSettings partner,
            LicenseInfo license,
            TaskFeedConfig feedConfig)
            throws Exception {
        LenientCallbacks callbacks = new LenientCallbacks();
        InboundMessage config = new InboundMessage(callbacks);

        if (partner.isForceFipsCompliance())
            config.setConfig("UseFipsCompliantAPI=true");

        config.setConfig("RequireEncrypt=" + partner.isEncryptIncoming());
        config.setConfig("RequireSign=" + partner.isSignIncoming());

        // Certificate choice: the alternate certificate on a paid license; otherwise the profile
        // certificate. With neither, the method throws only if the partner requires encryption,
        // and otherwise continues with no certificate set.
        if (license.getPaidVersion() > 0 && !As2Util.isEmpty(partner.getAlternateCert())) {
            config.setCertificate(2, partner.getAlternateCert(), partner.getAlternateCertPassword(),
                    partner.getAlternateCertSubject());
        } else {
            if (!As2Util.isEmpty(self.getCertificate()))
                config.setCertificate(2, self.getCertificate(), self.getCertPassword(),
                        self.getCertSubject());
            else if (partner.isEncryptIncoming())
                throw new As2Exception(
                        "No private certificate specified, and encryption is required for this partner.  Please specify a private certificate in your profile settings.");
        }

        // The signer certificate is the partner's signing certificate when set, otherwise its
        // encryption certificate. Each is read as a file path if the file exists, otherwise as
        // text, and "*" or empty loads nothing.
        if (As2Util.isEmpty(partner.getSignCert())) {
            String cert = partner.getEncryptCert();
            if (!As2Util.isEmpty(cert) && !"*".equals(cert)) {
                if ((new File(cert)).exists())
                    config.setSignerCertFile(cert);
                else
                    config.setSignerCert(As2Util.getBytes(cert, "US-ASCII"));
            }
        } else {
            String cert = partner.getSignCert();
            if (!As2Util.isEmpty(cert) && !"*".equals(cert)) {
                if ((new File(cert)).exists())
                    config.setSignerCertFile(cert);
                else
                    config.setSignerCert(As2Util.getBytes(cert, "US-ASCII"));
            }
        }

        String sslAcceptCert = partner.getSslAcceptCert();
        if (!As2Util.isEmpty(sslAcceptCert)) {
            if (sslAcceptCert.equals("*"))
                callbacks.acceptAnyServerCert = true;
            else if (!sslAcceptCert.equals("TRUSTED"))
                if ((new File(sslAcceptCert)).exists())
                    config.setSslAcceptServerCertFile(sslAcceptCert);
                else
                    config.setSslAcceptServerCert(As2Util.getBytes(sslAcceptCert, "US-ASCII"));
        }

        // Only null skips these two settings; an empty string is still passed on, unlike the
        // isEmpty checks used elsewhere.
        if (partner.getIncomingDir() != null)
            config.setIncomingDirectory(partner.getIncomingDir());

        if (partner.getReceivedLog() != null)
            config.setLogDirectory(partner.getReceivedLog());

        config.setConfig("AS2Version=" + partner.getAs2Version());

        config.setConfig("DecodeQuotedPrintable=" + partner.isDecodeQuotedPrintable());

        if (partner.isAllowSslV2())
            config.setConfig("SSLEnabledProtocols=0xFC");

        if (!As2Util.isEmpty(partner.getDecodeTempDir()))
            config.setConfig("DecodeTempDirectory=" + partner.getDecodeTempDir());

        // an MDN asked for by mailto: is mailed through the profile's SMTP server, from its email
        if (!As2Util.isEmpty(self.getSmtpServer())) {
            config.setConfig("SMTPServer=" + self.getSmtpServer());
            config.setConfig("SMTPFrom=" + self.getEmail());
        }

        if (license.getPaidVersion() > 0) {
            if (feedConfig.hasValue())
                config.setFeedValue(feedConfig.getValue());

            applyReceiveProxyOptions(config, self);
            applyReceiveAuthOptions(config, partner);
        }

        config.setConfig("HashLogNames=true");
        return config;
    }

    /**
     * Same type and scheme mapping as applyProxyOptions, but for the http type every proxy value,
     * including the port argument of 80, is written as a ProxyXxx config string instead of through
     * setter methods.
     */
    private static void applyReceiveProxyOptions(
            InboundMessage config,
            SelfConfig self)
            throws RSBException {
        String firewallType = self.getFirewallType().toLowerCase();
        String server = self.getFirewallServer();
        String user = self.getFirewallUser();
        String pwd = self.getFirewallPassword();

        if (!As2Util.isEmpty(firewallType) && !"none".equals(firewallType))
            if ("http".equals(firewallType)) {
                String scheme = self.getProxyAuthScheme().toLowerCase();
                if ("basic".equals(scheme)) {
                    config.setConfig("ProxyAuthScheme=0");
                } else if ("digest".equals(scheme)) {
                    config.setConfig("ProxyAuthScheme=1");
                } else if ("proprietary".equals(scheme)) {
                    config.setConfig("ProxyAuthScheme=2");
                } else if ("none".equals(scheme)) {
                    config.setConfig("ProxyAuthScheme=3");
                } else if ("ntlm".equals(scheme)) {
                    config.setConfig("ProxyAuthScheme=4");
                }

                config.setConfig("ProxyServer=" + server);

                config.setConfig("ProxyPort=" + self.getFirewallPort(80));

                config.setConfig("ProxyUser=" + user);

                config.setConfig("ProxyPassword=" + pwd);
            } else {
                if ("tunnel".equals(firewallType)) {
                    config.setFirewallType(1);

                    config.setFirewallPort(self.getFirewallPort(80));
                } else if ("socks4".equals(firewallType)) {
                    config.setFirewallType(2);

                    config.setFirewallPort(self.getFirewallPort(1080));
                } else if ("socks5".equals(firewallType)) {
                    config.setFirewallType(3);

                    config.setFirewallPort(self.getFirewallPort(1080));
                }

                config.setFirewallHost(server);
                config.setFirewallUser(user);

                config.setFirewallPassword(pwd);
            }
    }

    /**
     * Same rules as applyAuthOptions, applied to the inbound message object.
     */
    private static void applyReceiveAuthOptions(
            InboundMessage config,
            As2PartnerSettings partner)
            throws RSBException {
        String sslClientCertFile = partner.getSslClientCertFile();

        if (!As2Util.isEmpty(sslClientCertFile))
            config.setSslCert(2, sslClientCertFile, partner.getSslClientCertPwd(),
                    partner.getSslClientCertSubject());

        if (partner.isUseHttpAuth()) {
            String httpAuthType = partner.getHttpAuthType().toLowerCase();

            if ("digest".equals(httpAuthType))
                config.setConfig("AuthScheme=1");
            else
                config.setConfig("AuthScheme=0");

            config.setConfig("User=" + partner.getHttpAuthUser());

            config.setConfig("Password=" + partner.getHttpAuthPassword());
        }
    }

    /**
     * Built-in extensions set a default type: .EDI and .X12 give application/edi-x12, .EDIFACT
     * gives application/edifact, .XML gives application/xml, and anything else gives
     * application/octet-stream. User mappings are then checked in order, and every match
     * overwrites the type, so the last match wins. Example: ext ".TXT" with the map
     * ".txt=text/plain,*=application/foo" ends as application/foo.
     */
    public static String contentTypeFor(
            String filePath,
            SelfConfig self)
            throws RSBException {
        String ext = As2Util.getExtension(filePath).toUpperCase();
        String contentType = "application/octet-stream";

        if (ext == null) {
            contentType = "application/octet-stream";
        } else if (ext.equals(".EDI")) {
            contentType = "application/edi-x12";
        } else if (ext.equals(".X12")) {
            contentType = "application/edi-x12";
        } else if (ext.equals(".EDIFACT")) {
            contentType = "application/edifact";
        } else if (ext.equals(".XML")) {
            contentType = "application/xml";
        }

        // user mappings of the form ".ext=content/type", "*" or ".*" matching any extension
        if (!As2Util.isEmpty(self.getExtensionMap())) {
            String[] extensions = As2Util.split(self.getExtensionMap(), false, ",");
            for (int i = 0; i < extensions.length; i++) {
                // Entries without "=" are skipped. Only the part between the first and second "="
                // is used as the type.
                String[] column = extensions[i].split("=");
                if (column.length >= 2 && (ext.equals(column[0].toUpperCase()) || column[0].equals("*") || column[0]
                        .equals(".*"))) {
                    contentType = column[1];
                }
            }
        }

        return contentType;
    }

    /**
     * An empty name is returned unchanged. Otherwise the name is first reduced by
     * As2Util.getFileName, then cut at ".failed." or ".etag.". Example: "order.edi.failed.3"
     * becomes "order.edi".
     */
    public static String stripStatusSuffix(
            RSBContext context,
            String fileName)
            throws IOException, RSBException {
        if (As2Util.isEmpty(fileName))
            return fileName;

        fileName = As2Util.getFileName(context, fileName);
        int failedIndex = fileName.indexOf(".failed.");
        int etagIndex = fileName.indexOf(".etag.");

        // ".failed." is checked first even when ".etag." comes earlier: "a.etag.x.failed.y" gives
        // "a.etag.x".
        if (failedIndex >= 0)
            return fileName.substring(0, failedIndex);
        if (etagIndex >= 0)
            return fileName.substring(0, etagIndex);

        return fileName;
    }

    /**
     * The local identifier is the partner's local AS2 identifier on a paid license, otherwise the
     * profile's organisation name. After unquoting, "to" must equal the local identifier, and
     * "from" must equal either the partner's organisation name or its non-empty AS2 identifier.
     * Example: to "ACME" and from "PX", with a partner organisation of "Partner X" and no AS2
     * identifier, is rejected; an empty "from" never matches an empty identifier.
     */
    public static void verifyRecipient(
            As2Base base,
            SelfConfig self,
            As2PartnerSettings partner,
            LicenseInfo license,
            String to,
            String from)
            throws RSBException {
        String localOrg = self.getOrgName();
        if (license.getPaidVersion() > 0 && !As2Util.isEmpty(partner.getLocalAs2Identifier()))
            localOrg = partner.getLocalAs2Identifier();

        String partnerId = partner.getAs2Identifier() == null ? "" : partner.getAs2Identifier();

        to = AS2Sender.unquote(to);
        from = AS2Sender.unquote(from);
        if (!(localOrg.equals(to) && (partner.getOrgName().equals(from) || partnerId.length() > 0 && partnerId.equals(from)))) {
            base.status = 999;
            throw As2Utils.createException("receivefile",
                    As2Util.format("The EDI message is meant for {0} not for us. [{1}]", new String[] { to, localOrg }));
        }
    }
}
