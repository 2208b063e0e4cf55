/*
 * Accepts an asynchronous MDN posted by a partner. exec loads the settings and calls Receive,
 * which checks the AS2-To and AS2-From headers and reads the request into an OutboundMessage built
 * from the send config. It then requires a pending-info entry named after the encoded message id.
 * If the entry is there, processReceipt runs and ProcessPending moves the waiting outgoing files
 * or writes a .rcv or .fail marker. The partner then gets 200 even when the receipt fails, and
 * gets 400 when an earlier step fails. The message id and debug info are kept on the instance, and
 * OnProcessMDN is called whenever the message was built.
 */
package belvomex.as2ops;

import PelvaLix.ConnectorRuntimeException;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;
import PelvaLix.FileProcessor;
import PelvaLix.As2Util;
import PelvaLix.OutboundMessage;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBLogService;
import belvomex.RSBOperation;

public class ReceiveMDN extends As2Base implements RSBOperation
{
	/**
	 * Set in Receive's finally block and read through getMessageId. It stays empty until Receive
	 * has built a message.
	 */
	String messageId = "";

	/**
	* Returns information about the operation
	* 
	* 
	* 
	*/
	public String info()
	{
	  	return "<rsb:info desc='Receive MDN from a partner'>" + 
		"<ns prefix='as2' name='http://www.belvomex.com/ns?As2Ops/v2/'/>" +
		"<input name='selffeed' desc='The self infomation feed.' required='true'/>" +
		"<input name='partnerfeed' desc='The trading partner feed.' required='true'/>" +
		"<input name='localsettingsfeed' desc='The local settings feed.' />" +
		"<input name='mailfeed' desc='The send mail feed.' />" +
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

		try
		{
			SelfConfig self = new SelfConfig(context);
			As2PartnerSettings partner = new As2PartnerSettings(context);
			TaskFeedConfig config= new TaskFeedConfig(context);

			Receive(this.context, self, partner, li, config);
		}
		catch (Exception ex)
		{
			String message = "[ReceiveMDN] ReceiveMDN Failed: " + As2Util.errorMessage(ex);

			throw As2Utils.createException(As2Util.intToString(status), message);
		}
	}

	void Receive(RSBContext context, SelfConfig self, As2PartnerSettings partner, LicenseInfo li, TaskFeedConfig taskConfig) throws Exception
	{
		String ls = "";
		OutboundMessage outbound = null;
		HttpServletRequest request = FileProcessor.getRequest(context);
		HttpServletResponse response = FileProcessor.getResponse(context);

		try
		{

			// The AS2 headers are read straight from the request, because the recipient check
			// comes before the message exists.
			String as2From = request.getHeader("AS2-From");

			As2ConnectionConfig.verifyRecipient(this, self, partner, li, request.getHeader("AS2-To"), as2From); 

			outbound = As2ConnectionConfig.buildSendConfig(self, partner, li, taskConfig);

			if (partner.getAsyncMdnLog() != null)
				outbound.setLogDirectory(partner.getAsyncMdnLog());							

			outbound.readRequest(request);

			// EncodedMessageId is preferred, and the raw message id is used when it is empty. The
			// chosen name keys both the pending-info check and ProcessPending.
			String hashedName = outbound.config("EncodedMessageId");

			if(hashedName.length() <= 0)
				hashedName = outbound.getMessageId();

			File pendingInfo = new File(As2Util.combinePath(partner.getPendingInfoDir(), hashedName));

			// The name must resolve to an entry directly inside the pending-info directory, and that
			// entry must exist. With an empty name only the existence test applies, and it then
			// checks the pending-info directory itself. A mismatch gives status 901.
			if ((hashedName != null && hashedName.length() > 0 && !isDirectChild(partner.getPendingInfoDir(), hashedName)) || !pendingInfo.exists())
			{
				status = 901;

				throw As2Utils.createException("receivemdn", "Did not expect an AsyncMDN for the message id: " + outbound.getMessageId());
			}

			boolean success = false;

			// A receipt failure does not propagate. status and ls are recorded, ProcessPending
			// gets success false, and the partner still receives 200.
			try
			{
				outbound.processReceipt();
				success = true;
			}
			catch (Exception ex)
			{
				if (ex instanceof ConnectorRuntimeException)
				{
					status = ((ConnectorRuntimeException)ex).getCode();
				}

				ls = "[ReceiveMDN] ReceiveMDN Failed: " + As2Util.errorMessage(ex);
			}
			finally
			{
				if (hashedName != null && hashedName.length() > 0)
					ProcessPending(context, success, hashedName, partner, taskConfig, li);

				response.setStatus(HttpServletResponse.SC_OK);
				// Content-Length 8 matches "200 OK\r\n", which is eight characters.
				response.addHeader("Content-Length", "8");
				response.getWriter().write("200 OK\r\n");
				response.flushBuffer();
			}
		}	
		catch (Exception ex)
		{
			ls = "[ReceiveMDN] ReceiveMDN Failed: " + As2Util.errorMessage(ex);

			// Without a partner org name the error is not logged; it is only sent back and
			// rethrown.
			if (!As2Util.isEmpty(partner.getOrgName()))
			{
				ls = "[ReceiveMDN - " + partner.getOrgName() + "] ReceiveMDN Failed: " + As2Util.errorMessage(ex);

				if (taskConfig.isLogDebug())
					ls += "\r\n" + As2Util.stackTrace(ex);

				if (As2Util.isEmpty(partner.getLogsDir()))
				{
					Log(ls);
				}
				else
				{
					RSBLogService log = (RSBLogService)context.getService("log.service");

					log.logError(ls);
				}
			}

			// The 400 body repeats ls, which includes the stack trace when debug logging is on.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "ERROR: " + ls);
			response.flushBuffer();

			throw ex;
		}
		finally
		{
	    	// This runs on both paths. OnProcessMDN gets ls, which is empty only when nothing
	    	// failed.
	    	if(outbound != null)
		    {
				messageId = outbound.getMessageId();

				debugInfo = outbound.config("debuginfo");

		    	OnProcessMDN(outbound, ls);
		    }
		}

		// This line is reached only without an exception, so outbound was assigned by
		// buildSendConfig.
		context.setOutput("encodedmessageid", outbound.config("EncodedMessageId"));
		context.setOutput("messageid", outbound.getMessageId());
		context.pushItem();
	}

	/**
	 * Errors are written through Log and swallowed, so the 200 response in the caller's finally
	 * block still goes out.
	 */
	private void ProcessPending(RSBContext context, boolean success, String hashedName, As2PartnerSettings partner,
			TaskFeedConfig taskConfig, LicenseInfo li)
	{
		try
		{
			// This lists outgoing files parked under the pattern hashedName.*, which is the layout
			// RestartFile uses when it moves a file into the pending directory.
			String[] list = As2Util.listFiles(partner.getPendingDir(), hashedName + ".*"); 

			// When files named hashedName.* are waiting, each is moved according to success. With
			// none waiting, an empty hashedName.rcv or hashedName.fail marker is written to the
			// pending-info directory instead.
			if (list.length > 0)
			{
				for (int i = 0; i < list.length; i++)
				{
					FileProcessor.moveFile(context, success, list[i], partner.getSentDir(), partner.getLogsDir(), partner.getOutgoingDir(), taskConfig);
				}
			}
			else
			{
				// The parameter is reused to hold the full marker path in the pending-info
				// directory.
				hashedName = As2Util.buildPath(context, hashedName + (success ? ".rcv" : ".fail"), partner.getPendingInfoDir());

				FileProcessor.writeText(context, hashedName, "", false);
			}

			// processReceivedFiles then runs over the pending-info directory, whichever branch was
			// taken.
			FileProcessor.processReceivedFiles(context, partner.getPendingInfoDir(), partner.getPendingDir(), partner.getSentDir(), partner.getLogsDir(), partner.getOutgoingDir(), taskConfig);	
		}
		catch (Exception e)
		{
			Log(As2Util.errorMessage(e));
		}
	}

	public String getMessageId()
	{
		return messageId;
	}

	/**
	 * Both paths are made canonical, which resolves ".." and separators. So a name such as "../x"
	 * or "a/b" has a parent other than base and yields false. A null dir is treated as "", which
	 * canonicalises to the working directory.
	 */
	private static boolean isDirectChild(String dir, String name) throws IOException
	{
		File base = new File(dir == null ? "" : dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();

		return base.equals(target.getParentFile());
	}
}
