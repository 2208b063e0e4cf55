/*
 * Polls the in-situ request folder for .xml test cases and sends each one not yet listed in
 * insitu-poll.dat, then rewrites that list and handles .kill files. Each new file goes through
 * InSituSend, which builds the test case and calls sendFile. sendFile sends through SendTask and
 * pushes one item per message result. The returned name replaces the entry in the file list, and
 * an empty name keeps the entry out of the rewritten list. The static datFilePath is set on every
 * poll and shared with appendToDatFile, which both writers use as their lock.
 */
package belvomex.as2ops;

import PelvaLix.As2Util;
import PelvaLix.FileProcessor;
import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class InsituPoll extends InsituOpsBase implements RSBOperation {
    
    public InsituPoll() {
        super("InsituPoll.java");
    }
    
    public String info() { 
        return infoInner();
    }
    
    public void exec(RSBContext context) throws RSBException {
        execSafe(context);
    }

    /**
     * Static, so it holds the path set by the most recent poll across all instances.
     * appendToDatFile writes to whatever path is there.
     */
    public static String datFilePath = "";

    @Override
    public void execInner() throws RSBException {       
        String dataFilePath = As2Util.combinePath(insituDir, "insitu-poll.dat");
        InsituPoll.datFilePath = dataFilePath;
        String datContent;
        String[] recentFiles = null;
        
        String[] ls = new File(getRequestDir()).list(new SuffixFilter(".xml"));
        boolean[] send = new boolean[ls.length];
        
        // read the list of already processed files
        try {
            // A missing or unreadable list file is ignored, leaving recentFiles null so every .xml
            // file is sent. Empty content also gives null from split.
            datContent = getStringFromFile(dataFilePath);
            recentFiles = split(datContent, true, ",");
        }
        catch(Exception ex)
        {}
        
        Output("Files processed this time:");
        int currentID = 0;
        
        // Iterate through the processing test cases.
        for (int iteration = 0; iteration < ls.length; iteration++) {
            try
            {
                send[iteration] = true;
                if (recentFiles != null)
                {
                    for (int recentIteration = 0; recentIteration < recentFiles.length; recentIteration++)
                    {
                        // Names are compared after trimming, since list entries are written with
                        // ", " separators.
                        if (recentFiles[recentIteration].trim().equals(ls[iteration].trim()))
                        {
                            send[iteration] = false;
                        }
                    }
                }
                
                if (send[iteration]) {
                	// The stored name is what gets written back. A reliability test case returns
                	// "" and is therefore not recorded, so it is sent again on the next poll.
                	ls[iteration] = InSituSend(ls[iteration]);
                    Output(++currentID + " " + ls[iteration] + "\r\n");
                }
            }
            catch (Exception ex)
            {
            	// A failure stops only this file; its original name stays in ls, so it is still
            	// recorded as processed.
            	Log(ex);
            }
        }
        
        synchronized (InsituPoll.datFilePath) {
        	StringBuffer dataFileContentToWrite = new StringBuffer();

        	// Every non-empty name is written, including ones skipped because they were already
        	// listed. Names no longer in the folder drop out. A separator follows every non-last
        	// index, so ["a.xml","b.xml",""] gives "a.xml, b.xml, ". split's removal of empty
        	// entries absorbs the trailing separator.
        	for (int iteration = 0; iteration < ls.length; iteration++) {
        		if (ls[iteration].length() > 0) {
        			dataFileContentToWrite.append(ls[iteration]);
        			if (iteration < ls.length - 1) {
        				dataFileContentToWrite.append(", ");
        			}
        		}
        	}
            // The list file is overwritten, not appended.
            FileProcessor.writeText(context, dataFilePath, dataFileContentToWrite.toString(), false);
        }
        
        ProcessKillFiles();
    }
    
    /**
     * Adds ", " plus the name to the list file in US-ASCII. Any failure, including an unset path,
     * is silently dropped.
     */
    public static void appendToDatFile(String fileName) {
        synchronized (InsituPoll.datFilePath) {
            try {
                FileOutputStream out = new FileOutputStream(InsituPoll.datFilePath, true);
                byte[] content = As2Util.getBytes(", " + fileName, "US-ASCII");
                out.write(content, 0, content.length);
                out.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Returns null for null or empty input, and also when removing empty pieces leaves nothing.
     * The splitter goes to String.split, so it is read as a regular expression and trailing empty
     * pieces are dropped. Every remaining piece is trimmed with As2Util.trim.
     */
    public static String[] split(String s, boolean remEmpty, String splitter) {
        if (As2Util.isNullOrEmpty(s)) {
            return null;
        }
        s = As2Util.trim(s);
        String[] ret = s.split(splitter);
        if (remEmpty) {
            Vector<String> r = new Vector<String>();
            for (int i = 0; i < ret.length; i++) {
                if (As2Util.isNullOrEmpty(ret[i])) {
                    continue;
                }
                r.add(ret[i]);
            }
            if (r.size() == 0) {
                return null;
            }
            ret = new String[r.size()];
            r.toArray(ret);
        }
        for (int i = 0; i < ret.length; i++) {
            ret[i] = As2Util.trim(ret[i]);
        }
        return ret;
    }
    
    /**
     * Reads the whole file in 1000-byte chunks and decodes it as US-ASCII.
     */
    public static String getStringFromFile(String fileName) throws IOException {
        FileInputStream fi = new FileInputStream(fileName);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1000];
        int ln;
        while ((ln = fi.read(b)) != -1) {
            bo.write(b, 0, ln);
        }
        fi.close();
        bo.close();
        return new String(bo.toByteArray(), "US-ASCII");
    }
    
    	/**
    	 * The finally block writes the log buffer to insitulog once per test case. A
    	 * non-originator test case throws here, and execInner still records its name.
    	 */
    	private String InSituSend(String fileName) throws Exception
	{
        InSituTestCase istc = null;
        
		try {
			Log("Insitu send loaded.");

			String testCaseFile = As2Util.combinePath(getRequestDir(), fileName);
            
			Log("Parse test case xml file [" + fileName + "]");
            
			// get test case instructions
            istc = new InSituTestCase(context, participantId, configDir, testCaseFile, this);
            
            if (istc.isOriginator() == false)
                throw As2Utils.createException("Poll", "Is not sending test case.");
            
            istc.setArchiveDir(getArchiveDir());
            istc.setResponseDir(getLogDir());
            istc.setInputDir(getPayloadDir());
            istc.setOutputDir(getStatusDir());
            istc.setLogDir(getRequestDir());
            
            sendFile(istc);
        }
			finally {
		Log("Poll finished.\r\n===================================================================================");
		CloseLog();
			}
			
			// Reached only when nothing above threw. sendFile catches its own exceptions, so a
			// failed send still returns the file name.
			if (istc != null && istc.isReliability()) {
				return "";
			}

			return fileName;
	}
    
    private void sendFile(InSituTestCase istc) throws Exception {
        try {
            Log("Recipient: " + istc.getRecipient());
            Log("Originator: " + istc.getOriginator());
            
            // large testing payloads are replaced by the test case file name.
            String payloadFileName = (String) istc.getPayloadFiles().get(0);
            boolean isTestingPayload = false;
			if (payloadFileName.equalsIgnoreCase("dgi200MB.dat")
					|| payloadFileName.equalsIgnoreCase("dgi512MB.dat")
					|| payloadFileName.equalsIgnoreCase("dgi1GB.dat")) {
				payloadFileName = (new File(istc.getFilename())).getName();
                isTestingPayload = true;
            }
            
            String payload = As2Util.combinePath(istc.getInputDir(), payloadFileName);
            
            File file = new File(payload);
            
            // When the payload is missing, renamed variants are tried in order: .failed.*, then
            // .etag.*, then .msgid.*. The first match of the first pattern that finds anything is
            // used.
            if (!file.exists()) {
                String[] ls = As2Util.findFiles(file.getParent(), file.getName() + ".failed.*");
                if (ls.length > 0) {
                    payload = ls[0];
                } else {
                    ls = As2Util.findFiles(file.getParent(), file.getName() + ".etag.*");
                    if (ls.length > 0) {
                        payload = ls[0];
                    } else {
                        ls = As2Util.findFiles(file.getParent(), file.getName() + ".msgid.*");
                        if (ls.length > 0) {
                            payload = ls[0];
                        }
                    }
                }
            }
            
            if (!(new File(payload).exists())) {
				if (isTestingPayload) {
            }
            }
            
            // get failed index and set the next index for sending.
            if (payload.indexOf(".failed.") > 0) {
                istc.setPollCount(As2Util.parseInt(As2Util.getExtension(payload).substring(1), 1) + 1);
			}

			String contentType = (String) istc.getPayloadContentTypes().get(0);
            
            String[] attachments = null;
            String[] attachTypes = null;
            // Payload files after the first become attachments, each taking the content type at
            // the same index.
            if (istc.getPayloadFiles().size() > 1) {
                attachments = new String[istc.getPayloadFiles().size() - 1];
                attachTypes = new String[istc.getPayloadFiles().size() - 1];
                for (int i = 1; i < istc.getPayloadFiles().size(); i++) {
                    attachments[i - 1] = As2Util.combinePath(istc.getInputDir(),
                            (String) istc.getPayloadFiles().get(i));
                    attachTypes[i - 1] = (String) istc.getPayloadContentTypes().get(i);
                }
            }
            
			SelfConfig selfConfig = new SelfConfig(context, istc);

			As2PartnerSettings partnerSettings = new As2PartnerSettings(istc);

            LicenseInfo licenseInfo = new LicenseInfo(context);
            
            TaskFeedConfig taskFeedConfig = new TaskFeedConfig(context);
			
			// These lists are handed to SendTask and read after sendFile returns.
			ArrayList<RSBException> errors = new ArrayList<RSBException>();
			ArrayList<String> encodedMessageIDs = new ArrayList<String>();
			ArrayList<String> messageIDs = new ArrayList<String>();
			ArrayList<String> statusDescriptions = new ArrayList<String>();

            SendTask sendTask = new SendTask(context, payload, true, true, new Object(),
                licenseInfo, selfConfig, partnerSettings, taskFeedConfig, errors, encodedMessageIDs, messageIDs, statusDescriptions);
            sendTask.setLog(this);
            sendTask.setAs2Events(istc);

			String messageID = sendTask.sendFile(context, selfConfig, partnerSettings, licenseInfo, taskFeedConfig, payload, contentType, attachments, attachTypes);

			// One item is pushed per message, up to the shorter of the two lists. execSafe pushes
			// one more at the end.
			for (int i = 0; i < messageIDs.size() && i < statusDescriptions.size(); i++)
			{
				context.setOutput("messageid", messageIDs.get(i));
				context.setOutput("result", statusDescriptions.get(i));
				context.pushItem();
			}

			// All collected error messages are joined into one RSBException. The catch below logs
			// it, so it never reaches execInner.
			if (errors.size() > 0)
			{

				String msg = "";
				for (int i = 0; i < errors.size(); i++)
				{
					msg = msg + errors.get(i).getMessage() + "\r\n";
				}

				throw new RSBException("as2:sendfile", "SendFile operation failed.", msg);
			}

			Log("Insitu finished.");
			// A null or empty message id is logged as a skipped, already-sending message.
			if ((messageID != null) && (messageID.length() > 0)) {
				Log("Send Message Id = " + messageID);
			} else {
				Log("Message skipped, already sending.");
			}
			Log("Debug Info from AS2Sender: \r\n\t" + sendTask.debugInfo);
        }
        catch (Exception ex) {
            Log(ex);
        }
    }
    
    /**
     * For each .kill file in the request folder, a failure status file <responseId>_N.sts is
     * written to the out folder. If the matching .xml is still in the request folder it is moved
     * to the archive; if it is only in the archive it stays there. The .kill file is then moved to
     * the archive. When neither .xml exists, the exception ends the whole loop, leaving that and
     * later .kill files for the next poll.
     */
    private void ProcessKillFiles()
    {
        try {

            String requestDir = getRequestDir();
            String statusDir = getStatusDir();
            String archiveDir = getArchiveDir();

            String[] fileList = (new File(requestDir)).list(new SuffixFilter(".kill"));
            for (int i = 0; i < fileList.length; i++) {
            	// "case1.kill" maps to "case1.xml"; only a trailing ".kill" is replaced.
            	String xmlFileName = fileList[i].replaceAll("\\.kill$", ".xml");
            	String xmlRequestFile = As2Util.combinePath(requestDir, xmlFileName);
            	String xmlArchiveFile = As2Util.combinePath(archiveDir, xmlFileName);
            	
                InSituTestCase istc = null;
                
                if (As2Util.fileExists(xmlRequestFile)) {
                    istc = new InSituTestCase(context, participantId, "", xmlRequestFile);
                    
                    // write fail entry in outbox
                    String statusFile = As2Util.combinePath(statusDir, istc.getEvaluateInstructions().responseId + "_N.sts");
                    FileProcessor.writeText(context, statusFile, "Test failed in response to .kill file.", false);
                    
                    // move xml file from request dir to archive dir
                    As2Util.moveFile(xmlRequestFile, archiveDir);
                } else if (As2Util.fileExists(xmlArchiveFile)) {

                    // write fail entry in outbox
                    istc = new InSituTestCase(context, participantId, "", xmlArchiveFile);
                    String statusFile = As2Util.combinePath(statusDir, istc.getEvaluateInstructions().responseId + "_N.sts");
                    FileProcessor.writeText(context, statusFile, "Test failed in response to .kill file.", false);

                    // no need to move xml file
                } else {
                    throw new Exception("Unable to find killed file");
                }

                // move killfile from request dir to archive dir
                As2Util.moveFile(As2Util.combinePath(requestDir, fileList[i]), archiveDir);
            }
        } catch (Exception ex) {
            Log(ex);
        }
    }

}
