/*
 * Gives AS2 partner settings from one of two sources: a stored configuration item, read through
 * "a2p:" attributes with a default for each, or an InSituTestCase. Nearly every getter first
 * checks getTestCase(). If a test case is present, it returns the test case's value or a fixed
 * value, often null; otherwise it reads the attribute, so booleans default to false and most
 * strings default to empty. item and localConfig come from PartnerConfig. getRestartDir and
 * getAsyncMdnTimeout test localConfig directly instead of getTestCase(). The sent, received and
 * async MDN log paths get a per-message segment appended.
 */
package belvomex.as2ops;

import PelvaLix.As2Util;
import PelvaLix.PartnerConfig;

import belvomex.RSBContext;
import belvomex.RSBException;

class As2PartnerSettings extends PartnerConfig {

    /**
     * Loads the stored settings under the "as2" type.
     */
    public As2PartnerSettings(final RSBContext context) throws RSBException {
        super(context, "as2");
    }

    public As2PartnerSettings(final InSituTestCase testCase) {
        super(testCase);
    }

    /**
     * Casts localConfig, so any localConfig that is not an InSituTestCase throws
     * ClassCastException from every getter that calls this.
     */
    public InSituTestCase getTestCase() {
        return (InSituTestCase) localConfig;
    }

    public String getFriendlyName() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:friendlyname"), "");
    }

    public String getUrl() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().getUrl();
        return As2Util.valueOrDefault(item.getAttr("a2p:url"), "");
    }

    public boolean isSignOutgoing() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isSigned();
        return As2Util.toBoolean(item.getAttr("a2p:signoutgoing"), false);
    }

    public boolean isEncryptOutgoing() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isEncrypted();
        return As2Util.toBoolean(item.getAttr("a2p:encryptoutgoing"), false);
    }

    public boolean isSignIncoming() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isSigned();
        return As2Util.toBoolean(item.getAttr("a2p:signincoming"), false);
    }

    public boolean isEncryptIncoming() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isEncrypted();
        return As2Util.toBoolean(item.getAttr("a2p:encryptincoming"), false);
    }

    public boolean isCompressOutgoing() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isCompressed();
        return As2Util.toBoolean(item.getAttr("a2p:compressoutgoing"), false);
    }

    public boolean isRequestMdn() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isMdnEnabled();
        return As2Util.toBoolean(item.getAttr("a2p:requestmdn"), false);
    }

    public boolean isMdnSigned() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isMdnSigned();
        return As2Util.toBoolean(item.getAttr("a2p:reqmdnsigned"), false);
    }

    public boolean isMdnSync() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isMdnSync();
        return As2Util.toBoolean(item.getAttr("a2p:reqmdnsync"), false);
    }

    /**
     * For a test case, the certificate file name is resolved against the test case's log
     * directory; the same applies to the two signing-certificate getters below.
     */
    public String getEncryptCert() throws RSBException {
        if (getTestCase() != null)
            return As2Util.combinePath(getTestCase().getLogDir(), getTestCase().getEncryptionCertFile());
        return As2Util.valueOrDefault(item.getAttr("a2p:encryptcert"), "");
    }

    public String getSignCert() throws RSBException {
        if (getTestCase() != null)
            return As2Util.combinePath(getTestCase().getLogDir(), getTestCase().getSigningCertFile());
        return As2Util.valueOrDefault(item.getAttr("a2p:signcert"), "");
    }

    /**
     * For stored settings this reads the same a2p:signcert attribute as getSignCert, so the two
     * return the same value; only a test case gives a separate MDN signing certificate.
     */
    public String getAltSignCert() throws RSBException {
        if (getTestCase() != null)
            return As2Util.combinePath(getTestCase().getLogDir(), getTestCase().getMdnSigningCertFile());
        return As2Util.valueOrDefault(item.getAttr("a2p:signcert"), "");
    }

    public boolean isUseHttpAuth() throws RSBException {
        if (getTestCase() != null)
            return false;

        return As2Util.toBoolean(item.getAttr("a2p:usehttpauth"), false);
    }

    /**
     * Returns null for a test case, but isUseHttpAuth is then false, so buildSendConfig's
     * lowercasing of this value is never reached for test cases.
     */
    public String getHttpAuthType() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:httpauthtype"), "");
    }

    public String getHttpAuthUser() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:httpauthuser"), "");
    }

    public String getHttpAuthPassword() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:httpauthpwd"), "");
    }

    /**
     * The stored default is 3DES, which matches the 3DES fallback in buildSendConfig.
     */
    public String getEncryptionAlgorithm() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().getSymmetricAlgorithm();
        return As2Util.valueOrDefault(item.getAttr("a2p:encryptionalgorithm"), "3DES");
    }

    public String getSignatureAlgorithm() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().getHashAlgorithm();
        return As2Util.valueOrDefault(item.getAttr("a2p:signaturealgorithm"), "");
    }

    public boolean isSendFilenameInContentType() throws RSBException {
        if (getTestCase() != null)
            return true;
        return As2Util.toBoolean(item.getAttr("a2p:sendfilenameincontenttype"), false);
    }

    public boolean isAllowSslV2() throws RSBException {
        if (getTestCase() != null)
            return false;
        return As2Util.toBoolean(item.getAttr("a2p:allowsslv2protocol"), false);
    }

    /**
     * Test cases always use 1.2, and stored settings default to the same value.
     */
    public String getAs2Version() throws RSBException {
        if (getTestCase() != null)
            return "1.2";
        return As2Util.valueOrDefault(item.getAttr("a2p:as2version"), "1.2");
    }

    public String getMdnOptions() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:mdnoptions"), "");
    }

    public String getMessageId() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:messageid"), "");
    }

    public boolean isDecodeQuotedPrintable() throws RSBException {
        if (getTestCase() != null)
            return false;
        return As2Util.toBoolean(item.getAttr("a2p:decodequotedprintable"), false);
    }

    public String getLocalAs2Identifier() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:localas2identifier"), "");
    }

    public String getAlternateCert() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:alternatecert"), "");
    }

    /**
     * Defaults to "*" rather than empty when the subject is unset.
     */
    public String getAlternateCertSubject() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:alternatecertsubject"), "*");
    }

    public String getAlternateCertPassword() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:alternatecertpassword"), "");
    }

    /**
     * Whenever localConfig is set, the restart directory is Restart, a sibling of the logs
     * directory.
     */
    public String getRestartDir() throws RSBException {
        if (localConfig != null)
            return As2Util.combinePath(getLogsDir(), "../Restart");
        return As2Util.valueOrDefault(item.getAttr("a2p:dirrestart"), "");
    }

    public boolean isSupportRestart() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isAs2Restart();
        return As2Util.toBoolean(item.getAttr("a2p:supportrestart"), false);
    }

    public boolean isSupportChunkedEncoding() throws RSBException {
        if (getTestCase() != null)
            return getTestCase().isChunkedTransfer();
        return As2Util.toBoolean(item.getAttr("a2p:supportchunkedencoding"), false);
    }

    public boolean isLogChunkedRequest() throws RSBException {
        if (getTestCase() != null)
            return true;
        return As2Util.toBoolean(item.getAttr("a2p:logchunkedrequest"), false);
    }

    /**
     * Appends a %MessageID% path segment to the base log path; a null base stays null. The same
     * rule holds for the two overrides below.
     */
    @Override
    public String getSentLog() throws RSBException {
        return super.getSentLog() == null ? null : super.getSentLog() + "/%MessageID%";
    }

    @Override
    public String getReceivedLog() throws RSBException {
        return super.getReceivedLog() == null ? null : super.getReceivedLog() + "/%MessageID%";
    }

    @Override
    public String getAsyncMdnLog() throws RSBException {
        return super.getAsyncMdnLog() == null ? null : super.getAsyncMdnLog() + "/%MessageID%";
    }

    public String getSendOption() throws RSBException {
        if (getTestCase() != null)
            return null;
        return As2Util.valueOrDefault(item.getAttr("a2p:sendoption"), "");
    }

    /** Null unless the profile is linked to another. */
    public String getLinkedProfile() throws RSBException {
        if (getTestCase() != null)
            return null;
        return item.getAttr("a2p:linkedprofile");
    }

    /**
     * Unparsable or missing values give 0.
     */
    public int getLogSave() throws RSBException {
        if (getTestCase() != null)
            return 0;
        return As2Util.toInt(item.getAttr("a2p:logsave"), 0);
    }

    /**
     * Whenever localConfig is set, the timeout is 5 * 60 = 300; stored settings default to 60.
     */
    public int getAsyncMdnTimeout() throws RSBException {
        if (localConfig != null)
            return 5 * 60;
        return As2Util.toInt(item.getAttr("a2p:asyncmdntimeout"), 60);
    }
}
