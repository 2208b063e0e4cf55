/*
 * Handles an asynchronous MDN posted to the in-situ endpoint. exec goes through execSafe, which
 * reads the id, configdir and insitudir inputs and calls execInner, then pushes one item.
 * execInner looks up the test case for the AS2-From/AS2-To pair and points its folders at
 * subfolders of the in-situ directory. It then runs ReceiveMDN with this operation as log sink and
 * the test case as event handler. All log lines and errors go into the buffered log, which is
 * written out in the finally block.
 */
package belvomex.as2ops;

import PelvaLix.FileProcessor;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;

import javax.servlet.http.HttpServletRequest;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class InsituAsyncMDN extends InsituOpsBase implements RSBOperation {

	public InsituAsyncMDN() {
		super("InsituAsyncMDN.java");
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
			HttpServletRequest request = FileProcessor.getRequest(context);
			String verb = request.getMethod().toLowerCase();

			// Any verb other than POST returns early, but the finally block still adds the finish
			// line and writes the log.
			if (!verb.equals("post")) {
				return;
			}

			String from = request.getHeader("AS2-From");
			String to = request.getHeader("AS2-To");

			Log("About to process Async MDN from " + from);

			// get the test case file.
			InSituTestCase istc = InSituTestCase.findInSituFile(context, from, to, false, this);

			// The same folder mapping is used by the other in-situ operations: response to log,
			// input to payload, output to out, log to req.
			istc.setArchiveDir(getArchiveDir());
			istc.setResponseDir(getLogDir());
			istc.setInputDir(getPayloadDir());
			istc.setOutputDir(getStatusDir());
			istc.setLogDir(getRequestDir());

			ReceiveMDN receiveMDN = new ReceiveMDN();
			receiveMDN.setLog(this);
			receiveMDN.setAs2Events(istc);

			SelfConfig selfConfig = new SelfConfig(context, istc);

			As2PartnerSettings partnerSettings = new As2PartnerSettings(istc);

			LicenseInfo licenseInfo = new LicenseInfo(context);

			TaskFeedConfig taskFeedConfig = new TaskFeedConfig(context);

			receiveMDN.Receive(context, selfConfig, partnerSettings, licenseInfo, taskFeedConfig);
			Log("Debuginfo: " + receiveMDN.debugInfo);

			Log("Finished processing Async MDN from " + from);

		} catch (Exception ex) {
			// Exceptions are only recorded in the log buffer, so execInner never fails the
			// operation from this try block.
			Log(ex);
		}
		finally {
			Log("Receive Async MDN finished.\r\n===================================================================================");
			CloseLog();
		}
	}
}
