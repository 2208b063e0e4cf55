/*
 * Resumes an interrupted send to a partner, identified by the etag input. exec builds the outbound
 * message, locks the etag and calls restart. When an asynchronous MDN is expected it moves the
 * named outgoing file into the pending directory (result 1); otherwise it hands the file to
 * renameForRetry (result 2). A finally block releases the lock and pushes the message ids. A
 * failure sets result to "failed", is logged, and is rethrown coded with the inherited status
 * field.
 */
package belvomex.as2ops;

import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;
import PelvaLix.FileProcessor;
import PelvaLix.As2Util;
import PelvaLix.FileLock;
import PelvaLix.OutboundMessage;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBLogService;
import belvomex.RSBOperation;

public class RestartFile extends As2Base implements RSBOperation
{
	/**
	* Returns information about the operation
	* 
	* 
	* 
	*/
	public String info()
	{
	  	return "<rsb:info desc='Restart a session to a partner'>" + 
		"<ns prefix='as2' name='http://www.belvomex.com/ns?As2Ops/v2/'/>" +
		"<input name='selffeed' desc='The self infomation feed.' required='true'/>" +
		"<input name='partnerfeed' desc='The trading partner feed.' required='true'/>" +
		"<input name='etag' desc='The etag.' required='true'/>" +
		"<input name='localsettingsfeed' desc='The local settings feed.' />" +
		"<input name='mailfeed' desc='The send mail feed.' />" +
		"<input name='filename' desc='The restart file name.'/>" +

		"<output name='result' desc='The result of the process.' />" +
	  "</rsb:info>";
	}

	/**
	* Executes the operation
	* 
	* 
	* 
	*/
	public void exec(RSBContext context) throws RSBException 
	{
		LicenseInfo li = new LicenseInfo(context);

		this.context = context;

		//required input
		String etag = context.getInput("etag");

		//optional input
		String name = context.getInput("filename");

		// These objects are built outside the try, so a failure here skips the logging and
		// wrapping in the outer catch.
		SelfConfig self = new SelfConfig(context);
		As2PartnerSettings partner = new As2PartnerSettings(context);
		TaskFeedConfig config = new TaskFeedConfig(context);
		OutboundMessage outbound = As2ConnectionConfig.buildSendConfig(self, partner, li, config);

		try
		{
			String lockFile = FileLock.acquire(context, partner.getLocksDir(), etag);

			// With send locking on, an empty lock file means another send holds this etag, so this
			// call quietly does nothing.
			if (config.isThreadSafe() && As2Util.isEmpty(lockFile))
			{
				RSBLogService log = (RSBLogService)context.getService("log.service");

				log.log("debug", "[" + etag + "] is sending already, so skip.");

				// Returning here skips the inner try, so no output item is pushed.
				return ;
			}

			try
			{
				outbound.config("HashLogNames=true");

				if (!As2Util.isEmpty(partner.getSentLog()))
				{
					outbound.setLogDirectory(partner.getSentLog());
				}

				if (!As2Util.isEmpty(partner.getRestartDir()))
				{
					outbound.setRestartDirectory(partner.getRestartDir());
				}

				outbound.setETag(etag);

				outbound.restart();

				// An asynchronous MDN is awaited only when MDNs are requested and are not
				// synchronous.
				if ((!partner.isMdnSync() && partner.isRequestMdn()))
				{
					if (!As2Util.isEmpty(name))
					{
						String sourceFile = As2Util.combinePath(partner.getOutgoingDir(), name);

						// The pending name is the encoded message id, a dot and the encoded source
						// path. ReceiveMDN later finds it with the pattern id.*.
						String pendingName = outbound.config("encodedmessageid") + "." + As2Util.encodeFileName(context, sourceFile);

						// The name is capped at 256 characters. Example: a 300-character name
						// keeps its first 256, cutting only the file-name tail as long as the id
						// prefix is shorter.
						if (pendingName.length() > 256)
							pendingName = pendingName.substring(0, 256);

						As2Util.moveFile(sourceFile, As2Util.combinePath(partner.getPendingDir(), pendingName));
					}

					context.setOutput("result", As2Util.intToString(1));
				}
				else
				{
					if (!As2Util.isEmpty(name))
					{
						FileProcessor.renameForRetry(context, As2Util.combinePath(partner.getOutgoingDir(), name), partner.getSentDir());
					}

					context.setOutput("result", As2Util.intToString(2));
				}
			}
			catch (Exception e)
			{
				Log("[RestartFile] RestartFile Failed: " + As2Util.errorMessage(e));
				context.setOutput("result", "failed");

				throw e;
			}
			finally
			{
				// The lock is released only when it was actually obtained, which shows as a
				// non-empty lock file path.
				if (!As2Util.isEmpty(lockFile))
					FileLock.release(context, lockFile);

				// Message ids are pushed even after a failure, together with result "failed".
				context.setOutput("messageid", outbound.getMessageId());
				context.setOutput("encodedmessageid", outbound.config("encodedmessageid"));
				context.pushItem();
			}
		}
		catch (Exception ex)
		{
			if (config.isLogDebug())
				((RSBLogService)context.getService("log.service")).logError(As2Util.errorMessage(ex) + As2Util.stackTrace(ex));
			else
				((RSBLogService)context.getService("log.service")).logError(As2Util.errorMessage(ex));

			// status is the inherited field and becomes the exception code.
			throw As2Utils.createException(As2Util.intToString(status), As2Util.errorMessage(ex));
		}
	}
}
