/*
 * Common base for the in-situ operations. execSafe stores the context and reads the id, configdir
 * and insitudir inputs, then runs the subclass's execInner. Whatever execInner does, one item is
 * pushed afterwards. The folder getters are subfolders of insituDir, and they, Output and CloseLog
 * rely on init having run first. Log lines accumulate in an in-memory string tagged with logTag
 * and a timestamp. CloseLog appends that string to "insitulog" under insituDir.
 */
package belvomex.as2ops;

import PelvaLix.As2Util;
import PelvaLix.FileProcessor;

import belvomex.RSBContext;
import belvomex.RSBException;

public abstract class InsituOpsBase implements LogSink {
	protected RSBContext context;
	protected String participantId;
	protected String configDir;
	protected String insituDir;
	/**
	 * Each Output call writes the "log" output at the next index, 0, 1, 2 and so on within one
	 * instance.
	 */
	private int outputIndex = 0;
	protected String getRequestDir() {return As2Util.combinePath(insituDir, "req");}
	protected String getArchiveDir() {return As2Util.combinePath(insituDir, "old");}
	protected String getStatusDir() {return As2Util.combinePath(insituDir, "out");}
	protected String getLogDir() {return As2Util.combinePath(insituDir, "log");}
	protected String getPayloadDir() {return As2Util.combinePath(insituDir, "payload");}

	private String logTag;
	private String logBuffer = "";

	protected InsituOpsBase(String logTag) {
		this.logTag = logTag;
	}

	public abstract void execInner() throws RSBException ;

	protected String infoInner() {
		return "<rsb:info desc='Sends a file to a partner'><ns prefix='as2' name='http://www.belvomex.com/ns?As2Ops/v2/'/><input name='id' desc='' required='true'/><input name='configdir' desc='' required='true'/><input name='insitudir' desc='' required='true'/></rsb:info>";
	}

	protected void execSafe(RSBContext context) throws RSBException 
	{
		try {
			init(context);

			execInner();
		}
		finally 
		{
			// Pushing in finally means an item is emitted even when init or execInner throws,
			// before the exception propagates.
			context.pushItem();
		}
	}

	protected void init (RSBContext context) throws RSBException	{
		this.context = context;

		participantId = context.getInput("id");
		configDir = context.getInput("configdir");		
		insituDir = context.getInput("insitudir");
	}

	protected void Output(String logLine) throws RSBException {
		context.setOutput("log", logLine, outputIndex++);		
	}

	/**
	 * Exception entries carry no tag or timestamp, only the error message and stack trace between
	 * BEGIN and END markers.
	 */
	protected void Log(Exception ex) {
		logBuffer += "ERROR:\r\n***BEGIN ERROR***\r\n" +
				As2Util.getErrorMessage(ex) + As2Util.getStackTrace(ex) +
				"\r\n***END ERROR***\r\n";
	}

	public void Log(String message) {

		logBuffer += "[" + logTag + "] [" + 
				As2Util.formatDate(As2Util.now()) + "] " + 
				message + "\r\n";
	}

	public void CloseLog() {

		try {
			String location = As2Util.combinePath(insituDir, "insitulog");
			// Appends to the file. The buffer is cleared only after a successful write, so on
			// failure the text stays for a later CloseLog and the exception is dropped.
			FileProcessor.writeText(context, location, logBuffer, true);
			logBuffer = "";
		}
		catch (Exception ex) {
		}
	}
}
