/*
 * Sends one outbound AS2 file and its attachment inputs to a trading partner as a Runnable that
 * can share a lock object and result lists with other tasks. run gathers settings and attachments,
 * checks the file's safe interval and retry state, calls sendFile, then moves the file to the
 * pending or sent directory and appends matching entries to the encoded ID, message ID and status
 * lists. sendFile holds a lock file for the file name, builds and sends the message, and copies
 * the message ID, encoded ID and debug info into fields that run reads afterwards. Each addition
 * to the shared lists happens inside synchronized(lock), while the first send attempt runs outside
 * it.
 */
package belvomex.as2ops;

import PelvaLix.ConnectorRuntimeException;
import PelvaLix.As2Exception;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;
import PelvaLix.FileProcessor;
import PelvaLix.As2Util;
import PelvaLix.FileLock;
import PelvaLix.OutboundMessage;

import java.util.ArrayList;

import belvomex.RSBContext;
import belvomex.RSBLogService;

class SendTask extends As2Base implements Runnable {

	private RSBContext runContext = null;
	private String fileName = "";
	/**
	 * Set from the sent message in sendFile's finally block, then read by run to name pending
	 * files and fill encodedMessageIds.
	 */
	private String encodedMessageId = "";
	private String messageId = "";
	private boolean autoSend = false;
	private boolean async = false;
	/**
	 * Monitor guarding the shared lists and file moves; tasks that are given the same lists need
	 * the same lock.
	 */
	private Object lock = null;
	private LicenseInfo license = null;
	private SelfConfig profile = null;
	private As2PartnerSettings partner = null;
	private TaskFeedConfig options = null;
	private ArrayList errors = null;
	private ArrayList encodedMessageIds = null;
	private ArrayList messageIds = null;
	private ArrayList statuses = null;
	/**
	 * Built in sendFile; it stays null when a failure comes before buildSendConfig, which the
	 * failure paths check before reading IDs from it.
	 */
	private OutboundMessage message = null;
	/**
	 * Result of FileProcessor.markFailedWithCount after a failed send; it is reset at the start of
	 * each run.
	 */
	private int errorCode = 0;

	/**
	 * Only stores the arguments; the lists are filled by run, so callers read them once the task
	 * has finished.
	 */
	public SendTask(RSBContext context, String fileName, boolean autoSend, boolean async, Object lock, LicenseInfo license, SelfConfig profile, As2PartnerSettings partner, TaskFeedConfig options, ArrayList errors, ArrayList encodedMessageIds, ArrayList messageIds, ArrayList statuses) {
		runContext = context;
		this.fileName = fileName;
		this.autoSend = autoSend;
		this.async = async;
		this.lock = lock;
		this.license = license;
		this.profile = profile;
		this.partner = partner;
		this.options = options;
		this.errors = errors;
		this.encodedMessageIds = encodedMessageIds;
		this.messageIds = messageIds;
		this.statuses = statuses;
	}

	public void run() {
		errorCode = 0;
		int ext = 0;
		String partnerName = "";
		String[] attachments = null;
		String[] attachContentTypes = null;
		boolean logDebugInfo = false;
		int logSave = 0;


		try {

			synchronized(lock) {
				partnerName = partner.getOrgName() + "(" + partner.getFriendlyName() + ")";
				logDebugInfo = options.isLogDebug();
				ext = license.getPaidVersion();
				logSave = partner.getLogSave();
				// Attachments come from the context's repeated attachment input, and each is
				// paired with a content type looked up in the profile.
				int attachCnt = runContext.getInputCount("attachment");


				attachments = new String[attachCnt];
				attachContentTypes = new String[attachCnt];
				if (attachCnt > 0) {
					for (int i = 0; i < attachCnt; i++) {
						attachments[i] = runContext.getInput("attachment", i);
						attachContentTypes[i] = As2ConnectionConfig.contentTypeFor(attachments[i], profile);
					}
				}

				// A file still inside the partner's safe interval is left for a later pass, and no
				// status or error is recorded for it.
				if (!FileProcessor.isFileExpired(fileName, partner.getSafeInterval())) {
					return;
				}
			}

			try {
				String messageId = "";
				String pendingFile = "";

				synchronized(lock) {
					if (autoSend) {
						// With autoSend, retryFailedFile uses the max attempts and retry interval
						// to decide whether the file is due; if it is not, nothing is sent or
						// recorded.
						if (!FileProcessor.retryFailedFile(runContext, fileName, partner.getMaxAttempts(), partner.getRetryInterval())) {
							return;
						}
					}

					// The status suffix is stripped before the content type lookup, and the result
					// is passed to sendFile as its contentType argument.
					messageId = As2ConnectionConfig.stripStatusSuffix(runContext, fileName);
					messageId = As2ConnectionConfig.contentTypeFor(messageId, profile);
				}

				messageId = sendFile(runContext, profile, partner, license, options, fileName, messageId, attachments, attachContentTypes);


				// An empty result, for example when another sender holds the lock file, ends the
				// run without a status entry.
				if ((messageId == null) || (messageId.length() == 0)) {
					return;
				}

				synchronized(lock) {
					String result = "";

					// When an asynchronous MDN is requested, the file and its attachments go to
					// the pending directory under names prefixed by the encoded message ID;
					// otherwise they go straight to the sent directory.
					if (!partner.isMdnSync() && partner.isRequestMdn()) {

						pendingFile = encodedMessageId + "." + As2Util.getFileName(runContext, fileName);
						// Names are cut to 256 characters, so a 300-character name keeps only its
						// first 256 characters and can lose its extension.
						if (pendingFile.length() > 256) {
							pendingFile = pendingFile.substring(0, 256);
						}
						pendingFile = As2Util.combinePath(partner.getPendingDir(), pendingFile);
						As2Util.moveFile(fileName, pendingFile);
						for (int i = 0; i < attachments.length; i++) {
							String pendingAttachment = encodedMessageId + "." + As2Util.getFileName(runContext, attachments[i]);
							if (pendingAttachment.length() > 256) {
								pendingAttachment = pendingAttachment.substring(0, 256);
							}
							pendingAttachment = As2Util.combinePath(partner.getPendingDir(), pendingAttachment);
							As2Util.moveFile(attachments[i], pendingAttachment);
						}
						result = As2Util.statusText(1);
					} else {

						FileProcessor.renameForRetry(runContext, fileName, partner.getSentDir());
						for (int i = 0; i < attachments.length; i++) {
							FileProcessor.renameForRetry(runContext, attachments[i], partner.getSentDir());
						}

						result = As2Util.statusText(2);
					}
					// The three lists each get one entry under the same lock, which keeps their
					// indexes aligned across tasks.
					encodedMessageIds.add(encodedMessageId);
					messageIds.add(messageId);
					statuses.add(result);
				}
			} catch (Exception ex) {
				synchronized(lock) {

					// When the message was built, its IDs are recorded with a failed status; the
					// exception is then rethrown to the outer handler for logging.
					encodedMessageIds.add(message == null ? encodedMessageId : message.getProperty("encodedmessageid"));
					messageIds.add(message == null ? messageId : message.getMessageId());
					statuses.add("failed");
				}
				throw ex;
			}

		} catch (Exception e) {
			// Exception details are logged only when debug logging is on, and autoSend failures
			// are prefixed with the partner name.
			synchronized(lock) {
				if (autoSend) {

					if (logDebugInfo) {

						((RSBLogService) runContext.getService("log.service")).logError(As2Util.format("[Send All - {0}] Auto Send failed: {1}", new String[] {partnerName, As2Util.exceptionMessage(e) + As2Util.exceptionDetails(e)}));
					}
					else {

						((RSBLogService) runContext.getService("log.service")).logError(As2Util.format("[Send All - {0}] Auto Send failed: {1}", new String[] {partnerName, As2Util.exceptionMessage(e)}));
					}
				} else {
					if (logDebugInfo) {
						((RSBLogService) runContext.getService("log.service")).logError(As2Util.exceptionMessage(e) + As2Util.exceptionDetails(e));
					} else {
						((RSBLogService) runContext.getService("log.service")).logError(As2Util.exceptionMessage(e));
					}
				}
				// status holds the code that sendFile stored when the failure was a
				// ConnectorRuntimeException.
				errors.add(As2Utils.createException(As2Util.statusText(status),As2Util.exceptionMessage(e)));
			}
		}
	}

	/**
	 * Returns the sent message ID, or an empty string when the lock file could not be taken; on
	 * failure it records the retry state and rethrows.
	 */
	String sendFile(RSBContext context, SelfConfig config, As2PartnerSettings partner, LicenseInfo license, TaskFeedConfig options, String filePath, String contentType, String[] attachments, String[] attachContentTypes) throws Exception {

		boolean alreadySent = false;
		String error = "";
		String etag = null;

		String lockfile = "";
		String filename = As2ConnectionConfig.stripStatusSuffix(context, filePath); //check retry filename. ex. xxx.failed.yyy


		try
		{
			synchronized(lock) {

				// The lock file is keyed by the stripped name rather than the raw path.
				lockfile = FileLock.acquire(context, partner.getLocksDir(), filename);
				if (As2Util.isEmpty(lockfile)) {
					((RSBLogService) context.getService("log.service")).log("debug", "[" + filename + "] is sending already, so skip.");
					return "";
				}
			}

			try {

				synchronized(lock) {

					message = As2ConnectionConfig.buildSendConfig(config, partner, license, options);

					message.setFilePath(filePath);

					message.setFileName(As2ConnectionConfig.stripStatusSuffix(context, filePath));


					message.setContentType(contentType);

					// Resume data is read from the path only for a paid license that uses reliable
					// messaging, or that has restart support in async mode.
					if(license.getPaidVersion() > 0 && (config.isReliable() || (partner.isSupportRestart() && async))) {

						int failedIndex = filePath.indexOf(".failed."); //retry filename
						int etagIndex = filePath.indexOf(".etag."); //sent etag
						int msgIdIndex = filePath.indexOf(".msgid."); //sent msg id
						int lastDotIndex = filePath.lastIndexOf(".");

						// for retried file
						if (failedIndex != -1 && failedIndex < (lastDotIndex -7))
						{
							// For data.failed.E1.edi, failedIndex is 4 and lastDotIndex is 14, so
							// 4 < 7 holds and E1, the text between .failed. and the last dot, is
							// used; for data.failed.edi, 4 < 4 fails and nothing is taken.
							String sentValue = filePath.substring(failedIndex+8, lastDotIndex);
							// The extracted value is an etag in restart mode and a message ID to
							// reuse otherwise.
							if(partner.isSupportRestart() && async) {

								etag = sentValue;
								message.setEtag(etag);
							}
							else {

								message.setMessageId(sentValue);
							}

						}
						// for restart message
						else if (etagIndex > -1 && partner.isSupportRestart()){
							// etag
							etag = filePath.substring(etagIndex + 6);
							// The etag is everything after the six-character .etag. marker, and
							// the message ID below is everything after the seven-character .msgid.
							// marker.
							message.setEtag(etag);

						}
						else if (msgIdIndex > -1 && config.isReliable()){
							// msgId
							String sentMsgId = filePath.substring(msgIdIndex + 7);
							message.setMessageId(sentMsgId);
						}
					}

					int i;
					if (attachments != null && attachments.length > 0) {
						for (i = 0; i < attachments.length; i++) {
							message.addAttachment(attachments[i],attachContentTypes[i]);
						}
					}

					// When the partner asks for the filename in the content type, the stripped
					// name is appended as a name parameter.
					if (partner.isSendFilenameInContentType()) {
						message.setContentType(message.getContentType() + "; name=\"" + As2ConnectionConfig.stripStatusSuffix(context, filePath) + "\"");
					}

					// Custom headers and the before-send command apply only to paid licenses.
					if (license.getPaidVersion() > 0) {
						As2ConnectionConfig.applyCustomHeaders(message, As2Util.getFileName(context, filePath), config);

						FileProcessor.executeOutboundCommand(partner.getCmdBeforeSend(), partner.getCmdBeforeSendArgs(), message, As2Util.getFileName(context, filePath), partner);
					}

				}
				// OnBeforePost and the first send run outside the lock, which lets other tasks
				// send at the same time.
				OnBeforePost(message, error);

				try {
					// A non-empty etag taken from the path resumes an earlier transfer through
					// sendRestart instead of starting a new send.
					if (etag != null && etag.length() > 0) {
						message.sendRestart();
					} else {
						message.send();
					}

					// After a successful async send, the etag or the message ID is recorded
					// against the task's file name.
					if(partner.isSupportRestart() && async ) {
						FileProcessor.markSentEtag(context, fileName, message.getEtag());
					}
					else if(config.isReliable() && async ) {
						FileProcessor.markSentMsgId(context, fileName, message.getMessageId());
					}



				} catch (ConnectorRuntimeException connectorRtnException) {
					synchronized(lock) {
						int fileStatus = connectorRtnException.getCode();

						String sentEtag = message.getEtag();
						String sentMessageId =  message.getMessageId(); //sent message id

						//restartable failure: resend with the sent etag
						if(partner.getTestCase() == null && partner.isSupportRestart() && !As2Util.isEmpty(sentEtag) && (fileStatus == 151 || fileStatus == 303)) {

							// Codes 151 and 303 get one restart attempt if an etag was already
							// sent and no test case is set: the message is reset, the sent log,
							// restart directory, etag and message ID are reapplied, and
							// sendRestart is called; any other failure runs the after-failure
							// command and rethrows.
							message.reset();
							if(!As2Util.isEmpty(partner.getSentLog())) {
								message.setSentLog(partner.getSentLog());
							}
							if(!As2Util.isEmpty(partner.getRestartDir())) {
								message.setRestartDir(partner.getRestartDir());
							}

							message.setEtag(sentEtag);
							message.setMessageId(sentMessageId);
							message.sendRestart();
						}
						else {


							// Errors from the after-failure command are swallowed so the original
							// connector exception is the one rethrown.
							if(license.getPaidVersion() > 0) {
								try {
									FileProcessor.executeOutboundCommand(partner.getCmdAfterSendFailure(), partner.getCmdAfterSendFailureArgs(), message, As2Util.getFileName(context, filePath), partner);
								}
								catch(Exception execErr) {

								}
							}


							throw connectorRtnException;
						}
					}


				}

				synchronized(lock) {
					// Errors from the after-send command are ignored; alreadySent is set so that
					// the finally block skips OnFailPost.
					if(license.getPaidVersion() > 0) {
						try {
							FileProcessor.executeOutboundCommand(partner.getCmdAfterSend(), partner.getCmdAfterSendArgs(), message, As2Util.getFileName(context, filePath), partner);
						}
						catch(Exception execErr) {

						}
					}

					alreadySent = true;
					OnSuccessPost(message, error);
				}

			}
			catch (Exception ex) {
				synchronized(lock) {
					// A connector code is saved in status for run's error entry, and the message's
					// error detail, when present, replaces the exception that is thrown.
					if(ex instanceof ConnectorRuntimeException) {
						status = ((ConnectorRuntimeException) ex).getCode();
					}
					error = As2Util.exceptionMessage(ex);


					String errorDetail = null;

					try {
						if (message != null) {

							errorDetail = message.getErrorDetail();
						}
					} catch ( Exception expException) {

					}

					if (As2Util.isEmpty(errorDetail)) {
						throw ex;
					} else {
						throw new As2Exception(errorDetail);
					}
				}
			}
			finally {

				// The lock file is released even after a failure; the callbacks below fire
				// whatever the outcome, and the IDs copied here are the ones run reads.
				if (!As2Util.isEmpty(lockfile)){

					FileLock.release(context, lockfile);
				}

				synchronized(lock) {
					if (message != null) {
						if (partner.isMdnSync()) {
							OnProcessMDN(message, error);
						}
						if (!alreadySent) {
							OnFailPost(message, error);
						}

						messageId = message.getMessageId();
						encodedMessageId = message.getProperty("EncodedMessageId");

						this.debugInfo = message.getProperty("debuginfo");
					}
				}
			}
		} catch (Exception ex1) { //failed
			synchronized(lock) {

				// With restart support in async mode the failure is marked with the etag;
				// otherwise, when reliable messaging or autoSend is on, it is marked with the
				// message ID, left empty when not reliable.
				if (partner.isSupportRestart() && async && message != null) {
					errorCode = FileProcessor.markFailedWithCount(context, options, fileName, message.getEtag());
				}
				else if(config.isReliable() || autoSend) {
					String msgId =  config.isReliable() ? messageId : "";
					errorCode = FileProcessor.markFailedWithCount(context, options, fileName, msgId);
				}

				Log("[SendFile] SendFile Failed: " + As2Util.exceptionMessage(ex1));
			}
			throw ex1;
		}
		finally {
			synchronized(lock) { //remove filename and attachment records
				// Record cleanup is skipped when no message was built or a test case is set.
				if (message != null && partner.getTestCase() == null) {
					As2Utils.deleteFilenameRecord(context, message.getRestartDirectory(), filePath);
					for (int i = 0; i < message.getAttachmentCount(); i++) {
						As2Utils.deleteAttachmentRecord(context, message.getRestartDirectory(), message.getAttachment(i));
					}

				}
			}
		}

		return messageId;
	}
}
