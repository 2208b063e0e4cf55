/*
 * Handles an inbound AS2 POST or HEAD on the in-situ endpoint. It runs through execSafe like the
 * other in-situ operations. It finds the receiving test case for the AS2-From/AS2-To pair, first
 * in the request folder and then in the archive folder. It then points that test case's folders at
 * in-situ subfolders and runs ReceiveFile with this operation as log sink and the test case as
 * event handler. Partner settings are logged before the receive, and the status folder is passed
 * so the receive can write its results there. Errors are recorded only in the buffered log, which
 * the finally block writes out.
 */
package belvomex.as2ops;

import PelvaLix.FileProcessor;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;

import javax.servlet.http.HttpServletRequest;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class InsituReceiveFile extends InsituOpsBase implements RSBOperation {    

	public InsituReceiveFile() {
		super("InsituReceiveFile.java");
	}

	public String info() {
		return infoInner();
	}

	public void exec(RSBContext context) throws RSBException {
		execSafe(context);
	}

	@Override
	public void execInner() throws RSBException {
		try {
			// Get the HTTP message.
			HttpServletRequest request = FileProcessor.getRequest(context);
			String verb = request.getMethod().toLowerCase();

			// Any other verb returns early, and the finally block still writes the finish line to
			// the log.
			if (!verb.equals("post") && !verb.equals("head")) {
				return;
			}

			// Get the local and partner identifiers from the MIME headers.
			String from = request.getHeader("AS2-From");
			String to = request.getHeader("AS2-To");

			Log("Post to: " + to);
			Log("Post from: " + from);

			// look for the test case file in the request dir, then in the archive dir.
			InSituTestCase istc = InSituTestCase.findInSituFileInDir(context, from, to, true, this, getRequestDir());
			// A test case already moved to the archive can still receive. If the archive lookup
			// also yields null, the setter calls below throw and the catch records the exception
			// in the log.
			if (istc == null)
			{
				istc = InSituTestCase.findInSituFileInDir(context, from, to, true, this, getArchiveDir());
			}

			// The same folder mapping as the other in-situ operations: response to log, input to
			// payload, output to out, log to req.
			istc.setArchiveDir(getArchiveDir());
			istc.setResponseDir(getLogDir());
			istc.setInputDir(getPayloadDir());
			istc.setOutputDir(getStatusDir());
			istc.setLogDir(getRequestDir());

			ReceiveFile receiveTask = new ReceiveFile();
			receiveTask.setLog(this);
			receiveTask.setAs2Events(istc);

			SelfConfig selfConfig = new SelfConfig(context, istc);

			As2PartnerSettings partnerSettings = new As2PartnerSettings(istc);

			LicenseInfo licenseInfo = new LicenseInfo(context);

			TaskFeedConfig taskFeedConfig = new TaskFeedConfig(context);

			Log("Partner's organization: " + partnerSettings.getOrgName());
			Log("Partner's encryption cert: " + partnerSettings.getEncryptCert());
			Log("Partner's signer cert: " + partnerSettings.getSignCert());
			Log("Partner's alternate cert: " + partnerSettings.getAlternateCert());
			Log("About to process.");

			Log("Parsing Request...");
			// Unlike ReceiveMDN, the receive call also gets the out folder explicitly.
			receiveTask.Receive(context, selfConfig, partnerSettings, licenseInfo, taskFeedConfig, getStatusDir());
		} catch (Exception ex) {
			Log(ex);
		}
		finally {
			Log("Receive finished.\r\n===================================================================================");
			CloseLog();
		}
	}
}
