/*
 * Handles an incoming AS2 request from a trading partner. exec loads its own, partner and task
 * settings, turns a failed partner lookup into an error naming the AS2-From and AS2-To inputs, and
 * then calls Receive. Receive reads the request into an InboundMessage and checks the recipient.
 * It then either answers a HEAD request directly, or parses the message and runs the partner's
 * after-receive command. On failure it writes the error to a .sts file beside the message log,
 * logs it and runs the failure command. Its finally block releases restart records, sends the MDN
 * for non-HEAD requests and publishes the sender, file and message ids as an output item.
 */
package belvomex.as2ops;

import PelvaLix.ConnectorRuntimeException;
import PelvaLix.As2Exception;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;
import PelvaLix.FileProcessor;
import PelvaLix.As2Util;
import PelvaLix.InboundMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBLogService;
import belvomex.RSBOperation;

public class ReceiveFile extends As2Base implements RSBOperation
{

	/**
	* Returns information about the operation
	* 
	* 
	* 
	*/
	public String info()
	{
	  	// The descriptor lists the inputs read through the context and the outputs that Receive
	  	// sets in its finally block.
	  	return "<rsb:info desc='Receive file from a partner'>" + 
		"<ns prefix='as2' name='http://www.belvomex.com/ns?As2Ops/v2/'/>" +
		"<input name='selffeed' desc='The self infomation feed.' required='true'/>" +
		"<input name='partnerfeed' desc='The trading partner feed.' required='true'/>" +
		"<input name='localsettingsfeed' desc='The local settings feed.' />" +
		"<input name='mailfeed' desc='The send mail feed.' />" +

		"<output name='as2from' desc='The sender of the transmission.' />" +
		"<output name='file' desc='The file being received.' />" +
		"<output name='messageid' desc='The message id of the transmission.' />" +
		"<output name='encodedmessageid' desc='The encoded message id of the transmission.' />" +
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

		// Receive is handed this.context, so the field must be assigned before the call.
		this.context = context;

		try
		{
			SelfConfig self = new SelfConfig(context);
			As2PartnerSettings partner = null;

			// A partner lookup failure is replaced by a message built from the as2from and as2to
			// inputs and the own organisation name, so the text of the original exception is
			// dropped.
			try
			{
				partner = new As2PartnerSettings(context);
			}
			catch (RSBException ex)
			{
			  throw new As2Exception("The incoming request did not match a configured trading partner profile. " + 
			                         "[AS2-From: " + context.getInput("as2from") + "] [AS2-To: " + context.getInput("as2to") +
			                         " (primary profile: " + self.getOrgName() + ")]" + " Please check to make sure that " +
			                         "the AS2 Identifiers that have been exchanged are correct. " + 
			                         "AS2 Identifiers are case-sensitive.");
			}

			TaskFeedConfig config= new TaskFeedConfig(context);

			Receive(this.context, self, partner, li, config);
		}
		catch (Exception ex)
		{
			String message = "[ReceiveFile] ReceiveFile Failed: " + As2Util.errorMessage(ex);

			// Every failure, including the partner mismatch above, is wrapped here. Its code is
			// the text of the inherited status field, which Receive overwrites when it catches a
			// ConnectorRuntimeException.
			throw As2Utils.createException(As2Util.intToString(status), message);
		}
	}

	/**
	 * Same as the full overload, with an empty status directory, so none is set on the message.
	 */
	void Receive(RSBContext context, SelfConfig self, As2PartnerSettings partner, LicenseInfo li, TaskFeedConfig taskConfig) throws Exception
	{
		Receive(context, self, partner, li, taskConfig, "");
	}

	void Receive(RSBContext context, SelfConfig self, As2PartnerSettings partner, LicenseInfo li, TaskFeedConfig taskConfig, String statusDir) throws Exception
	{
		InboundMessage inbound = null;
		// ls carries the processing error text and stays empty on success. It is handed to
		// OnBeforeParse, OnAfterParse and OnAfterMDN, and it becomes the error argument of
		// createMDN.
		String ls = "";
		HttpServletRequest request = FileProcessor.getRequest(context);
		HttpServletResponse response = FileProcessor.getResponse(context);
		// A HEAD request is answered by sendHeadResponse and never gets an MDN or an output item.
		boolean isHead = request.getMethod().equals("HEAD");

		try
		{

			// Without a paid licence (getPaidVersion of zero or less), an https request is
			// rejected before anything is read.
			if ((li.getPaidVersion() <= 0) && request.getScheme().toLowerCase().equals("https"))
		    {
		    	throw As2Utils.createException("ReceiveFile",
		    			"This partner uses SSL, which is a paid feature. Please purchase a license in order to send files to this partner.");
		    }

		    if (isHead)
			{
			  	// For HEAD, a bare InboundMessage gets only the partner's received-log directory
			  	// and HashLogNames. The full receive config is built only for real transfers.
			  	inbound = new InboundMessage();

				if (partner.getReceivedLog() != null)
					inbound.setLogDirectory(partner.getReceivedLog());

				inbound.config("HashLogNames=true");
			}
			else
			{
			  	inbound = As2ConnectionConfig.buildReceiveConfig(context, self, partner, li, taskConfig);
			}

			// The short overload passes an empty statusDir, which leaves the in-situ status
			// directory unset.
			if (statusDir != null & statusDir.length() > 0)
				inbound.setInSituStatusDir(statusDir);

			if (!As2Util.isEmpty(partner.getRestartDir()))
				inbound.setRestartDirectory(partner.getRestartDir());

			// readRequest must run before getAS2From and getAS2To, because both are taken from the
			// request that was just read.
			inbound.readRequest(request);

			String as2from = inbound.getAS2From();

			// The recipient is checked against the request's AS2 identifiers before any parsing or
			// response.
			As2ConnectionConfig.verifyRecipient(this, self, partner, li, inbound.getAS2To(), as2from); 

			OnBeforeParse(inbound, ls);

			if (isHead)
				inbound.sendHeadResponse(response);
			else
				inbound.parse();

			// The after-receive command runs only for paid licences. It is given the FileName
			// config value after encodeFileName.
			if (As2Util.isEmpty(ls) && (li != null) && (partner != null) &&  (li.getPaidVersion() > 0))
			{
				FileProcessor.executeInboundCommand(partner.getCmdAfterRecv(), partner.getCmdAfterRecvArgs(), inbound,
	                                            As2Util.encodeFileName(context, inbound.config("FileName")), 
	                                            partner);
			}
		}
	    catch (Exception ex)
		{
	    	// Keeping the connector's code in status lets exec report it as the exception code.
	    	if (ex instanceof ConnectorRuntimeException)
	    	{
				status = ((ConnectorRuntimeException)ex).getCode();
			}

	    	// The .sts file is written only when there is no linked profile and a log file exists.
	    	// Any error while writing it is swallowed so that it cannot replace the original
	    	// exception.
	    	try
			{
	    		if((partner.getLinkedProfile() == null) && (inbound != null) && !As2Util.isEmpty(inbound.getLogFile()))
	    	    {
					FileProcessor.writeText(context, inbound.getLogFile() + ".sts", As2Util.errorMessage(ex), true);
	    	    }
			}
			catch (Exception lex){}

	    	String logMessage = "";

			// With a partner org name, the error goes to the log service, with a stack trace in
			// debug mode. Otherwise it goes through the inherited Log.
			if (!As2Util.isEmpty(partner.getOrgName()))
			{
				logMessage = "[ReceiveFile - " + partner.getOrgName() + "] Error: " + As2Util.errorMessage(ex);

				if (taskConfig.isLogDebug())
					logMessage += "\r\n" + As2Util.stackTrace(ex);

				RSBLogService log = (RSBLogService)context.getService("log.service");
			 	log.logError(logMessage);
			}
			else
			{
				logMessage = "[ReceiveFile] ReceiveFile Failed: " + As2Util.errorMessage(ex);
				Log(logMessage);
			}

			// A failed HEAD request gets a 400 response at once. Otherwise the message is flagged
			// with ProcessingError and the text is kept in ls, so the MDN built in finally reports
			// it.
			if(isHead)
			{
				try
				{
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, As2Util.errorMessage(ex));
					response.flushBuffer();
				}
				catch (IOException iex){}
			}
			else
			{
				if (inbound != null)
					inbound.config("ProcessingError=true");

				ls = logMessage;
			}

			// The failure command runs only for paid licences, and its own exceptions are ignored.
			if (li.getPaidVersion() > 0)
			{
				try
				{
					FileProcessor.executeInboundCommand(partner.getCmdAfterRecvFailure(), partner.getCmdAfterRecvFailureArgs(), inbound,
							As2Util.encodeFileName(context, inbound.config("FileName")),
                            partner);
				}
				catch (Exception lex){}

		    }

			// The exception is rethrown, but the finally block below still runs the MDN step.
			throw ex;
		}
	    finally
		{
			// This runs after both success and failure, with ls empty or holding the error.
			OnAfterParse(inbound, ls);

			// Restart records for the main file and for each attachment are removed, unless the
			// partner has a linked profile.
			if((inbound != null) && (partner.getLinkedProfile() == null))
			{
				As2Utils.deleteFilenameRecord(context, inbound.getRestartDirectory(), inbound.getFileName());

				for(int i = 0; i < inbound.getAttachmentCount(); i++)
				{
					As2Utils.deleteAttachmentRecord(context, inbound.getRestartDirectory(), inbound.getAttachmentName(i));
				}
			}

			String mdnError = "";

			if (!isHead)
			{
				try
				{
					if(inbound != null)
					{
						// The MDN carries ls, so a processing failure becomes an error disposition
						// and not a silent drop.
						inbound.createMDN("", "", ls);
						response = FileProcessor.getResponse(context);
						inbound.prepareResponse(response);

						// An empty receipt delivery option means a synchronous MDN in this
						// response. Otherwise AsyncMDNTimeout is taken from the partner before
						// sendResponse.
						if (As2Util.isEmpty(inbound.getReceiptDeliveryOption()))
							inbound.sendResponse(response);
						else
						{
							inbound.config("AsyncMDNTimeout=" + partner.getAsyncMdnTimeout());

							inbound.sendResponse(response);
						}
					}
				}
				catch (Exception ex)
				{
					// MDN failures are handled like the processing failures above: .sts note, log
					// entry, 400 response.
					try
					{
						if((partner.getLinkedProfile() == null) && (inbound != null) && !As2Util.isEmpty(inbound.getLogFile()))
							FileProcessor.writeText(context, inbound.getLogFile() + ".sts", As2Util.errorMessage(ex), true);
					}
					catch (Exception iex){}

					if (!As2Util.isEmpty(partner.getOrgName()))
				    {
				    	mdnError = "[ReceiveFile - " + partner.getOrgName() + "] Error: " + As2Util.errorMessage(ex);

				    	if (taskConfig.isLogDebug())
					    	mdnError += "\r\n" + As2Util.stackTrace(ex);

				    	RSBLogService log = (RSBLogService)context.getService("log.service");
			    	 	log.logError(mdnError);

						try
						{
							// The result of getMessageInfo is discarded, and any exception from it
							// is ignored.
							inbound.getMessageInfo();
						}
						catch (Exception ignored){}
				    }
				    else
				    {
				    	mdnError = "[ReceiveFile] ReceiveFile Failed: " + As2Util.errorMessage(ex);
				    	Log(mdnError);
				    }

					// A 400 response is sent only when the MDN was meant to go back synchronously
					// on this response.
					if (response != null && As2Util.isEmpty(inbound.getReceiptDeliveryOption()))
				    {
				       	try
						{
				    		response.sendError(HttpServletResponse.SC_BAD_REQUEST, mdnError);
				    		response.flushBuffer();
				    	}
				    	catch (IOException iex){}
				    }

					// An exception thrown from this finally block replaces any exception already
					// propagating from the catch above.
					throw ex;
				}
				finally
			    {
					// The outputs are published even when the MDN step fails, because this is its
					// finally block.
					if (inbound != null)
					{
						context.setOutput("as2from", inbound.getAS2From());
						context.setOutput("file", inbound.getFileName());    
						context.setOutput("messageid", inbound.getMessageId());
						context.setOutput("encodedmessageid", inbound.config("EncodedMessageId"));
						context.pushItem();
					}
				}
			}
			// This line is reached only when the MDN step did not throw.
			OnAfterMDN(inbound, mdnError, ls);
		}
	}

	/**
	 * Builds a one-line summary of the message's transport, security and MDN options, and encodes
	 * the same options as OR-ed bit flags in typeCode.
	 */
	private String GetDebugInfo(InboundMessage inbound)
	{
		String str = "";
		int[] caseTypeCodes = new int[]
		{		
		  	67, 3, 51, 6, 2, 1, 13, 41, 57, 39
		};
		String[] caseLetters = new String[]
		{		
		  	"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"
		};
		int[] caseDigestNumbers = new int[]
		{		
		  	1, 2, 3, 3, 2, 2, 3, 1, 4, 5
		};

		String[] expectedDigests = new String[]
		{		
		  	"72EB8C", "0D104D", "4B3B1A", "8C78D3", "BF4E33"
		};

		int index = -1;

		// Example: a signed and encrypted message whose request URL matches neither substring,
		// with MDNTo set, sync delivery and a requested signing protocol, gets typeCode 1 | 2 = 3.
		int signatureFlag = 1;			// signature
		int encryptionFlag = 2;			// encryption
		int compressionFlag = 4;			// compression

		int httpsFlag = 8;			// https connection
		int noMdnFlag = 16;			// no mdn requested
		int mdnHttpFlag = 32;			// mdn http connection
		int mdnHttpsFlag = 48;			// mdn https connection
		int unsignedMdnFlag = 64;			// no signed mdn

		int typeCode = 0;

		str = inbound.getAS2From() + ": ";

		try
		{
			// The request URL is matched by substring. When neither test matches, nothing is added
			// and no flag is set.
			if (inbound.getRequestUrl().indexOf("6080") != -1)
			{
				str += "HTTP  ";
			}
			else if (inbound.getRequestUrl().toLowerCase().indexOf("6441") != -1)
			{
				str += "HTTPS ";
				typeCode |= httpsFlag;
			}

			if (!inbound.config("SignatureType").equals(""))
			{
				str += "S ";
				typeCode |= signatureFlag;
			}

			if (!inbound.config("EncryptionType").equals(""))
			{
				str += "E ";
				typeCode |= encryptionFlag;
			}

			if (inbound.getCompressionFormat() == 1)
			{
				str += "C ";
				typeCode |= compressionFlag;
			}

			// A non-empty MDNTo opens the "[MDN: " bracket. The "] " at the end is appended in
			// every case.
			if (!inbound.getMDNTo().equals(""))
				str += "[MDN: ";
			else
				typeCode |= noMdnFlag;

			if (inbound.getReceiptDeliveryOption().equals(""))
				str += "Sync ";
			else if (inbound.getReceiptDeliveryOption().toLowerCase().indexOf("https") != -1)
			{
				str += "HTTPS ";
				typeCode |= mdnHttpsFlag;			
			}
			else if (inbound.getReceiptDeliveryOption().toLowerCase().indexOf("http") != -1)
			{
				str += "HTTP ";
				typeCode |= mdnHttpFlag;			
			}

			if (!inbound.config("RequestedSigningProtocol").equals(""))
			{
				str += "+Sig";		
			}
			else
				typeCode |= unsignedMdnFlag;

			str += "] ";

			// The entries of caseTypeCodes are all distinct, so at most one matches. Example:
			// typeCode 3 equals caseTypeCodes[1], so index 1 and letter "B".
			for (int i = 0; i < caseTypeCodes.length; i++)
			{
				if (typeCode == caseTypeCodes[i])
					index = i;
			}

			// When typeCode equals an entry of caseTypeCodes, the whole summary is replaced by "TC" and
			// the letter at the same position.
			if (index != -1)
			{
				str = inbound.getAS2From() + ": " + "TC " + caseLetters[index]; 
			}

			// The MD5 digest covers the message data after its first 600 bytes.
			byte[] digest = As2Utils.md5Digest(inbound.getData(), 600,
					inbound.getData().length - 600);

			String digestHex = "";

			// first three digest bytes as hex text
			for (int i = 0; i < 3; i++)
			{
				// Each byte is split into a high and a low nibble, and values 10 to 15 become 'A'
				// to 'F' by adding 55. Example: byte 60 gives 60/16 = 3 and 60%16 = 12, which is
				// "3C".
				if (digest[i] / 16 < 10)
					digestHex += "" + (digest[i] / 16);
				else
					digestHex += "" + (char)(digest[i] / 16 + 55);

				if (digest[i] % 16 < 10)
					digestHex += "" + (digest[i] % 16);
				else
					digestHex += "" + (char)(digest[i] % 16 + 55);
			}	

			boolean same = false;

			// Example: index 1 gives caseDigestNumbers[1] = 2, so the digest is compared with
			// expectedDigests[1].
			if (index != -1)
			{
				// caseDigestNumbers holds 1-based positions into expectedDigests.
				same = digestHex.equals(expectedDigests[caseDigestNumbers[index] - 1]);
			}

			if (same)
				str += " [Data OK]";
			else
				str += " [Data " + digestHex + "]";
		}
		catch(Exception ex)
		{
		}

		// If any step throws, the summary built so far is returned.
		return str;
	}
}
