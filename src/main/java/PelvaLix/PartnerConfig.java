/*
 * Resolves one trading partner's settings: directories, log file names, hook commands and their
 * arguments, SSL options and numeric retry limits. The context constructor may run a partner-feed
 * call with the input item and this object. The parameters constructor picks orgName and tries to
 * open profileStore, and whether that open succeeded decides several local-mode directories. Log
 * names are derived from getLogsDir, so they follow whichever source that getter uses.
 */
package PelvaLix;

import belvomex.RSBContext;

/**
 * Each getter has two sources. When localConfig is set, values come from it, from profileStore, or
 * from fixed defaults. Otherwise they are read from "a2p:" attributes of the item. A missing
 * text attribute gives "", while local mode often gives null, so callers must treat both as empty.
 */
public abstract class PartnerConfig extends ConnectorBase
{
	/**
	 * Filled only by the parameters constructor, from the display name or the plain name as parms
	 * chooses; getOrgName returns it in local mode.
	 */
	protected String orgName;
	/**
	 * True only after profileStore.openPartner returned without throwing; the pending,
	 * pending-info, sent and locks getters read profileStore paths only when it is set.
	 */
	private boolean initialized = false;
	
	/**
	 * Name read from the setpartnerfeed input at construction time.
	 */
	private String setPartnerFeedInput;
	private RSBContext context;
	
	public PartnerConfig(belvomex.RSBContext context, String configEntry) throws belvomex.RSBException {
		super(context);
		// store context
		this.context = context;
		
		// An empty or missing partnerfeed input skips the call, so construction then only records
		// the context.
		String partnerFeed = context.getInput("partnerfeed");
		
		if (!As2Util.isEmpty(partnerFeed)) {
			context.call(partnerFeed, context.getInputItem(), this);
		}
		
		// cache input name for setpartnerfeed
		setPartnerFeedInput = context.getInput("setpartnerfeed");
	}
	
	public PartnerConfig(ConnectorParams parms)
	{
		super(parms);
		if (parms.useDisplayName())
			orgName = parms.getDisplayName();
		else
			orgName = parms.getName();
		
		// Any failure while opening the partner profile is swallowed and leaves initialized false,
		// so local-mode directories fall back to localConfig's work directory instead of failing
		// construction.
		try {
			profileStore.openPartner(orgName);
			initialized  = true;
		} catch (Exception e) {}
	}

	
	public String getOrgName() throws belvomex.RSBException {
		if (localConfig != null) {
			return orgName;
		}
		// In item mode a missing attribute becomes "", while local mode returns the cached
		// orgName.
		return As2Util.valueOrDefault(item.getAttr("a2p:orgname"), "");
	};
	public String getAs2Identifier() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:as2identifier"), "");
	};
	public String getIncomingDir() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:dirincoming"), "");
	};
	/**
	 * The outgoing directory is one of the few settings local mode takes straight from
	 * localConfig.
	 */
	public String getOutgoingDir()  throws belvomex.RSBException {
		if (localConfig != null) {
			return localConfig.getOutgoingDir(); 
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:diroutgoing"), "");
	};
	public String getPendingDir() throws belvomex.RSBException {
		// Pending, pending-info and sent all resolve to the single work directory when profileStore
		// did not open.
		if (localConfig != null) {
			// Example: with profileStore open this returns its pending path; after a failed open
			// the same call returns localConfig.getWorkDir().
			if (initialized) return profileStore.getPendingPath();
			else return localConfig.getWorkDir();
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:dirpending"), "");
	};
	public String getPendingInfoDir() throws belvomex.RSBException {
		if (localConfig != null) {
			if (initialized) return profileStore.getPendingInfoPath();
			else return localConfig.getWorkDir();
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:dirpendinginfo"), "");
	};
	public String getSentDir() throws belvomex.RSBException {
		if (localConfig != null) {
			if (initialized) return profileStore.getSentPath();
			else return localConfig.getWorkDir();
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:dirsent"), "");
	};
	public String getDecodeTempDir() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:dirdecodetemp"), "");
	};
	public String getEncodeTempDir() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:direncodetemp"), "");
	};
	/**
	 * Local mode puts logs in the work directory, so the Sent, Received and AsyncMDN names below
	 * land there as well.
	 */
	public String getLogsDir() throws belvomex.RSBException {
		if (localConfig != null) {
			return localConfig.getWorkDir();
		}

		return As2Util.valueOrDefault(item.getAttr("a2p:dirlogs"), "");
	};

	/** Name of sent log */ 
	public String getSentLog()  throws belvomex.RSBException {
		// Null rather than "" is returned when no logs directory is known, so the three log
		// getters share one empty signal.
		String logsDir = getLogsDir();
		if (As2Util.isEmpty(logsDir))
			return null;
		return As2Util.combinePath(logsDir, "Sent");
	};

	/** Name of received log */
	public String getReceivedLog()  throws belvomex.RSBException {
		String logsDir = getLogsDir();
		if (As2Util.isEmpty(logsDir))
			return null;
		return As2Util.combinePath(logsDir,	"Received");
	};

	/** Name of async mdn log */ 
	public String getAsyncMdnLog() throws belvomex.RSBException {
		String logsDir = getLogsDir();
		if (As2Util.isEmpty(logsDir))
			return null;
		return As2Util.combinePath(logsDir, "AsyncMDN");
	};
	/**
	 * The appended ../Locks segment names a Locks folder beside baseDir, not inside it, once the
	 * path is resolved; baseDir is the profile data directory or, after a failed open, the work
	 * directory.
	 */
	public String getLocksDir()  throws belvomex.RSBException {
		if (localConfig != null) {
			String baseDir;
			if (initialized) baseDir = profileStore.getDataDir();
			else baseDir = localConfig.getWorkDir();
			return As2Util.combinePath(baseDir, "../Locks");
		}
		
		return As2Util.valueOrDefault(item.getAttr("a2p:dirlocks"), "");
	};
	public String getSslAcceptCert() throws belvomex.RSBException {
		if (localConfig != null) {
			// Local mode always answers with the fixed text TRUSTED; item mode passes through the
			// attribute or "".
			return "TRUSTED";
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:sslacceptcert"), "");
	};
	public String getSslClientCertFile() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:sslclientcertfile"), "");
	};
	public String getSslClientCertPwd() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:sslclientcertpwd"), "");
	};
	public String getSslClientCertSubject() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		// Unlike the other text getters, a missing subject attribute defaults to "*" instead of
		// "".
		return As2Util.valueOrDefault(item.getAttr("a2p:sslclientcertsubject"), "*");
	};
	/**
	 * All six hook commands and their argument strings are null in local mode, so callers that run
	 * them must check for null as well as "".
	 */
	public String getCmdBeforeSend() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdbeforesend"), "");
	};
	public String getCmdBeforeSendArgs() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdbeforesendargs"), "");
	};
	public String getCmdAfterSend() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdaftersend"), "");
	};
	public String getCmdAfterSendArgs() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdaftersendargs"), "");
	};
	public String getCmdAfterSendFailure() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdaftersendfailure"), "");
	};
	public String getCmdAfterSendFailureArgs() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdaftersendfailureargs"), "");
	};
	public String getCmdAfterRecv() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdafterrecv"), "");
	};
	public String getCmdAfterRecvArgs() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdafterrecvargs"), "");
	};
	public String getCmdAfterRecvFailure() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdafterrecvfailure"), "");
	};
	public String getCmdAfterRecvFailureArgs() throws belvomex.RSBException {
		if (localConfig != null) {
			return null;
		}
		return As2Util.valueOrDefault(item.getAttr("a2p:cmdafterrecvfailureargs"), "");
	};
	/**
	 * Both modes yield 10 when nothing else is set; the second argument to toInt is the fallback.
	 */
	public int getSafeInterval() throws belvomex.RSBException {
		if (localConfig != null) {
			return 10;
		}
		return As2Util.toInt(item.getAttr("a2p:safeinterval"), 10);
	};
	/**
	 * The two modes disagree here: local mode returns 100000, while item mode falls back to 60.
	 */
	public int getRetryInterval() throws belvomex.RSBException {
		if (localConfig != null) {
			return 100000;
		}
		return As2Util.toInt(item.getAttr("a2p:retryinterval"), 60);
	};
	public int getMaxAttempts() throws belvomex.RSBException {
		if (localConfig != null) {
			return 5;
		}
		return As2Util.toInt(item.getAttr("a2p:maxattempts"), 5);
	};
	public boolean isSendMailOnAutomationError() throws belvomex.RSBException {
		if (localConfig != null) {
			return false;
		}
		return As2Util.toBoolean(item.getAttr("a2p:sendmailonautomationerror"), false);
	};
	/**
	 * Local mode never forces FIPS compliance; item mode reads the flag with false as fallback.
	 */
	public boolean isForceFipsCompliance() throws belvomex.RSBException {
		if (localConfig != null) {
			return false;
		}
		return As2Util.toBoolean(item.getAttr("a2p:forcefipscompliance"), false);
	};
	/**
	 * Local mode gives 120 and item mode falls back to 60, so the same partner can time out
	 * differently depending on the source.
	 */
	public int getConnectionTimeout() throws belvomex.RSBException {
		if (localConfig != null) {
			return 120;
		}
		return As2Util.toInt(item.getAttr("a2p:connectiontimeout"), 60);
	};
}
