/*
 * Runs the scheduled housekeeping tasks from the task feed for every trading partner the connector
 * lists. exec first adds the weekly checkcertificate and daily movepending tasks when they are
 * absent. It then loads all partners, whose names arrive through the firePartner callback, and
 * caches each partner's type, MaxAttempts and directories in instance fields. Each due task has
 * its lastRun stamped, runs its optional before script, is dispatched by name to an archive,
 * clear, move, resend or certificate routine, then runs its after script. The routines read the
 * per-partner caches, so those must be filled before the task loop, and the changed schedule is
 * pushed once at the end.
 */
package belvomex.as2profileops;

import PelvaLix.ConnectorListener;
import PelvaLix.As2Exception;
import PelvaLix.Connector;
import PelvaLix.TaskFeedConfig;
import PelvaLix.FileProcessor;
import PelvaLix.As2Util;
import PelvaLix.CertificateInfo;
import PelvaLix.TaskSettings;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBLogService;
import belvomex.RSBOperation;

/*
 * Service: RunTasks
 */ 
public class RunTasks extends PartnerOperationBase implements ConnectorListener, RSBOperation 
{
    //Private fields
	private Vector partners = new Vector();
	/**
	 * Indexed by directory slot; each entry is a Hashtable mapping a partner name to that
	 * partner's path for the slot, grown on demand by setDir.
	 */
	private Vector dirs = new Vector();
	/**
	 * Partner name to partner type; resendPendingFiles only handles partners whose type is AS2,
	 * which is also the value stored when the profile sets none.
	 */
	private Hashtable partnerTypes = new Hashtable();
	/**
	 * Partner name to the raw MaxAttempts property, stored as an empty string when unset;
	 * resendPendingFiles passes it through As2Util.withDefault with 5.
	 */
	private Hashtable maxAttempts = new Hashtable();

    //Methods
    public RunTasks() {}
    
    /**
     * Describes the inputs and the single result output in rsb:info form; datadir is taken from
     * tp_datadir and defaults to empty.
     */
    public String info() 
    {
    	return "<rsb:info desc='Run the tasks.'>" +
    				"<ns prefix='a2p' name='http://ns.vendor.example/ns?As2profileOps/v1/'/>" +
	    			"<input name='datadir' source='tp_datadir' desc='Directory where the trading partner data is stored' default=''/>" +
	    			"<input name='localsettingsfeed' desc='The local settings feed.' />" +
	    			"<input name='mailfeed' desc='The mail feed.' />" +
	    			"<output name='result' desc='The result.' />" +
	    		"</rsb:info>";
    }
    
    public void exec(RSBContext context) throws RSBException 
    {
    	// Stays false on the early return and on any exception, so the finally block reports a
    	// false result in those cases, including when the feed holds no tasks.
    	boolean success = false;
    	
        try 
        {
        	TaskFeedConfig feedConfig = new TaskFeedConfig(context);
        	
        	//Add any missing tasks 
        	boolean changed = false;
        	if (feedConfig.getTask("checkcertificate") == null)
        	{
        		// Intervals are in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000, one week.
        		// lastRun starts at now, so the first run comes a full interval later.
        		feedConfig.setTask(new TaskSettings("checkcertificate", As2Util.now(), 1000 * 60 * 60 * 24 * 7));
        		changed = true;
        	}
        	if (feedConfig.getTask("movepending") == null)
        	{
        		// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        		feedConfig.setTask(new TaskSettings("movepending", As2Util.now(), 1000 * 60 * 60 * 24));
        		changed = true;
        	}
        	if (changed)
        	{
        		// The added tasks are pushed first and the configuration is rebuilt, so the task
        		// list below comes from the reloaded configuration.
        		feedConfig.pushUpdate();
        		feedConfig = new TaskFeedConfig(context);
        	}
        	TaskSettings[] tasks = feedConfig.getTasks();
        	// With no tasks the method returns before touching any partner.
        	if (tasks == null || tasks.length <= 0)
        	{
        		return;
        	}
        	
        	// dataDir is an inherited field; once non-empty it is kept across calls and the
        	// datadir input is ignored.
        	if (dataDir == null || dataDir.length() == 0)
        		dataDir = context.mapPath(context.getInput("datadir"));
        	
        	//List the available trading partners 
            Connector connector = new Connector(this);
        	connector.setDataDir(dataDir); 
        	// partners is filled by the firePartner callback of this listener and read after the
        	// loadAllPartners call.
        	connector.loadAllPartners();
        	for (int i = 0; i < partners.size(); i++) 
        	{
        		String partner = (String)partners.get(i);
        		connector.openPartner(partner);
        		// An empty PartnerType property is recorded as AS2.
        		partnerTypes.put(partner, As2Util.defaultIfEmpty(connector.getProperty("PartnerType"), "AS2"));
        		maxAttempts.put(partner, As2Util.valueOrDefault(connector.getProperty("MaxAttempts"), ""));
        		// Slot numbers are shared with the dispatch below: 0 incoming, 1 logs, 2 pending
        		// info, 3 sent, 4 pending, 6 restart. Slot 5 holds the outgoing
        		// directory, which the move tasks are given.
        		setDir(partner, 0, connector.getIncomingPath());
				setDir(partner, 1, connector.getLogsPath());
				setDir(partner, 2, connector.getPendingInfoPath());
				setDir(partner, 3, connector.getSentPath());
				setDir(partner, 4, connector.getPendingPath());
				setDir(partner, 5, connector.getOutgoingPath());
				// The Restart folder is resolved as a sibling of the logs folder, logs/../Restart.
				setDir(partner, 6, As2Util.combinePath(connector.getLogsPath(), "../Restart"));
			}
        
        	//Execute any pending tasks 
        	boolean ranTask = false;
        	for (int i = 0; i < tasks.length; i++) 
        	{
        		TaskSettings task = tasks[i];
        		// runInterval is in milliseconds and is turned into whole seconds cast to int; for
        		// example, a lastRun plus 86,400,000 ms gives a run time one day later.
        		Date runTime = As2Util.addSeconds(task.lastRun, (int)(task.runInterval / 1000));
        		// A task runs when compareTimes(runTime, now) is below 1, so a result of 0 also
        		// runs it.
        		if (As2Util.compareTimes(runTime, As2Util.now()) < 1)
        		{
        			// lastRun is stamped before the task runs, so the scripts see the new time.
        			// The change is only persisted by the pushUpdate after the loop, which an
        			// exception escaping the loop skips.
        			task.lastRun = As2Util.now();
        			feedConfig.setTask(task);
        			ranTask = true;
        			
        			//Run the before task, if any 
        			if (!As2Util.isEmpty(task.beforeRun))
        				runScript(context, task, task.beforeRun);
        			
        			//Run the specific task 
        			String taskName = task.name.toLowerCase();
        			if ("archiveincoming".equals(taskName))
        				archiveFiles(0, task.fileAge, task.archiveScheme, context, feedConfig);
        			else if ("archivelogs".equals(taskName))
        				archiveFiles(1, task.fileAge, task.archiveScheme, context, feedConfig);
        			else if ("archivependinginfo".equals(taskName))
        				archiveFiles(2, task.fileAge, task.archiveScheme, context, feedConfig);
        			else if ("archivesent".equals(taskName))
        				archiveFiles(3, task.fileAge, task.archiveScheme, context, feedConfig);
        			else if ("archiverestart".equals(taskName))
        				archiveFiles(6, task.fileAge, task.archiveScheme, context, feedConfig);
        			else if ("clearincoming".equals(taskName))
        				clearFiles(0, task.fileAge, context, feedConfig);
        			else if ("clearlogs".equals(taskName))
        				clearFiles(1, task.fileAge, context, feedConfig);
        			else if ("clearpending".equals(taskName))
        				clearFiles(4, task.fileAge, context, feedConfig);
        			else if ("clearpendinginfo".equals(taskName))
        				clearFiles(2, task.fileAge, context, feedConfig);
        			else if ("clearsent".equals(taskName))
        				clearFiles(3, task.fileAge, context, feedConfig);
        			else if ("clearrestart".equals(taskName))
        				clearFiles(6, task.fileAge, context, feedConfig);
        			else if ("checkcertificate".equals(taskName))
        				checkCertificate(connector, context, feedConfig);
        			else if ("movepending".equals(taskName))
        				movePendingFiles(context, feedConfig);
        			else if ("resendpending".equals(taskName))
        				resendPendingFiles(task.fileAge, context, feedConfig);
        			
        			//Run the after task, if any 
        			if (!As2Util.isEmpty(task.afterRun))
        				runScript(context, task, task.afterRun);
        		}
        	}
        
        	//Push the newly updated tasks if needed 
        	if (ranTask)
        		feedConfig.pushUpdate();
        
            success = true;
        } 
        catch (Exception e) 
        {
            success = false;
        	// The finally block still sets result to false and pushes the item before the wrapped
        	// exception leaves the method.
        	throw new As2Exception(e); 
        }
        finally 
        {
    		context.setOutput("result", As2Util.booleanToString(success));
    		// The result item is pushed on every path, including the early return and failure.
    		context.pushItem();
        }
    }
    
    /**
     * Calls the named script with a new item that carries the task's settings as attributes.
     * lastRun is formatted as a date and the long settings as strings; the task name is not
     * passed.
     */
    private void runScript(RSBContext context, TaskSettings task, String script)
		throws RSBException
    {
    	RSBItem item = context.createItem();
		item.setAttr("LastRun", As2Util.dateToString(task.lastRun));
		item.setAttr("FileAge", As2Util.longToString(task.fileAge));
		item.setAttr("RunInterval", As2Util.longToString(task.runInterval));
		item.setAttr("ArchiveScheme", task.archiveScheme);
		item.setAttr("AfterRun", task.afterRun);
		item.setAttr("BeforeRun", task.beforeRun);
		context.call(script, item);
    }
    
    /**
     * Scans only AS2 partners. Each non-hidden file in the pending slot that
     * FileProcessor.isFileExpired accepts is moved with the sent, logs and outgoing directories.
     * isFileExpired is given the partner's MaxAttempts, with 5 passed to As2Util.withDefault, and
     * fileAge converted to seconds.
     */
    private void resendPendingFiles(long fileAge, RSBContext context, TaskFeedConfig feedConfig)
    {
    	for (int i = 0; i < partners.size(); i++) 
    	{
    		String partner = (String)partners.get(i);
    		if (partnerTypes.get(partner).equals("AS2"))
    		{
	    		try 
	    		{
	    			String dir = getDir(partner, 4);
	    			if (As2Util.isDirectory(dir))
	    			{
	    				String[] files = As2Util.listFiles(dir, "*");
	    				for (int j = 0; j < files.length; j++) 
	    				{
	    					String file = files[j];
	    					if (!As2Util.isHidden(file) && 
	    							FileProcessor.isFileExpired(
	    									context, 
	    									file, 
	    									As2Util.withDefault((String)maxAttempts.get(partner), 5),
	    									(int)(fileAge / 1000)))
	    					{
	    						FileProcessor.moveFile(
	    								context, 
	    								false, 
	    								file, 
	    								getDir(partner, 3), 
	    								getDir(partner, 1), 
	    								getDir(partner, 5), 
	    								feedConfig);
	    					}
						}
	    			}	
				} 
	    		catch (Exception e) 
				{
	    			// An error ends the remaining files of this partner only; the loop goes on
	    			// with the next partner.
	    			RSBLogService log = (RSBLogService)context.getService("log.service");
					log.logError("Could not move pending files of partner " + partner);
				}
    		}	
		}
    }
    
    /**
     * Runs FileProcessor.processReceivedFiles for every partner regardless of type, passing the
     * pending info, pending, sent, logs and outgoing directories in that order.
     */
    private void movePendingFiles(RSBContext context, TaskFeedConfig feedConfig)
    {
    	for (int i = 0; i < partners.size(); i++) 
    	{
    		String partner = (String)partners.get(i);
    		try 
    		{
				FileProcessor.processReceivedFiles( 
						context, 
						getDir(partner, 2),
						getDir(partner, 4),
						getDir(partner, 3), 
						getDir(partner, 1), 
						getDir(partner, 5), 
						feedConfig);
			} 
    		catch (Exception e) 
			{
    			// Failures are logged per partner and do not stop the other partners.
    			RSBLogService log = (RSBLogService)context.getService("log.service");
				log.logError("Could not move pending files of partner " + partner);
			}
		}
    }
    
    /**
     * Emails the administrator and logs an error when the self profile's encryption certificate
     * expires within 30 days. It does nothing when expiry notification is off or no certificate is
     * set.
     */
    private void checkCertificate(Connector connector, RSBContext context, TaskFeedConfig feedConfig)
    	throws ParseException, RSBException
	{
		//Check if certificate expiry notification is enabled 
    	if (!feedConfig.isNotifyCertExpiry())
    		return; 
    	
        //Check the certificate expiry 
    	try
    	{
    		// This leaves the shared connector on the self profile. Other tasks are unaffected
    		// because partner directories were copied into dirs before the task loop.
    		connector.openPartner("self");
	        String certificate = connector.getProperty("EncryptionCert");
	        if (As2Util.isEmpty(certificate))
	    		return; 
	        
	        // The certificate property holds a file name relative to the connector's data
	        // directory.
	        String certPath = As2Util.combinePath(connector.getDataDir(), certificate);
	        String certPassword = connector.getProperty("EncryptionCertPassword");
	        // An empty subject becomes "*", which is used for the load and shown in both messages.
	        String certSubject = As2Util.defaultIfEmpty(connector.getProperty("EncryptionCertSubject"), "*");
	        int daysTilExpiry = 30;
	
	        CertificateInfo certInfo = new CertificateInfo();
	        certInfo.load(2, certPath, certPassword, certSubject);
	        // The expiry date string from the certificate is parsed back into a date and compared
	        // with now in days against the 30-day threshold.
	        if (As2Util.daysBetween(As2Util.parseDate(certInfo.getExpiryDate()), As2Util.now()) < daysTilExpiry)
	        {
	            FileProcessor.sendAdminEmail(
	            		context, 
	            		feedConfig, 
	            		As2Util.format(
	            				"WARNING! The private key for the AS2 profile {0} ({1}) will expire in less than {2} days.", 
	            				new String[] {connector.getProperty("Organization"), certSubject, String.valueOf(daysTilExpiry)}), 
	            		As2Util.format(
	            				"This message is intended for the administrator of the AS2 Connect application for the organization configured as {0}. The private key with the subject {1} will expire on {2}. It is recommended that you obtain and configure a new certificate before this time. This message is automatically generated. Do not reply to this email.",
	            				new String[] {connector.getProperty("Organization"), certSubject, certInfo.getExpiryDate()}));
	            RSBLogService log = (RSBLogService)context.getService("log.service");
	    		log.logError(As2Util.format("WARNING! Your private key will expire in less than {0} days.", new String[] {String.valueOf(daysTilExpiry)}));
        	}
		}
    	catch (Exception e) 
		{
			// Any error inside this block, including a failed load or date parse, is only logged,
			// so it does not fail exec.
			RSBLogService log = (RSBLogService)context.getService("log.service");
    		log.logError("Could not check certificate");
		}
	}

    /**
     * slot is a directory slot as set in exec. Slot 1 holds the logs, which are archived per Sent,
     * Received and AsyncMDN subfolder into shared dated folders. Other slots are archived in
     * place.
     */
    private void archiveFiles(int slot, long fileAge, String archiveScheme, RSBContext context, TaskFeedConfig feedConfig)
    {
    	for (int i = 0; i < partners.size(); i++) 
    	{
    		String partner = (String)partners.get(i);
    		if (slot == 1)
    		{
    			// Each subfolder is archived with nested set, so its dated target sits beside it
    			// under the logs folder: with D the formatted date, logs/Sent/../D/Sent resolves
    			// to logs/D/Sent.
    			archiveFiles(As2Util.combinePath(getDir(partner, slot), "Sent"), fileAge, archiveScheme, true, "Sent", context, feedConfig);
    			archiveFiles(As2Util.combinePath(getDir(partner, slot), "Received"), fileAge, archiveScheme, true, "Received", context, feedConfig);
    			archiveFiles(As2Util.combinePath(getDir(partner, slot), "AsyncMDN"), fileAge, archiveScheme, true, "AsyncMDN", context, feedConfig);
    		}
    		else 
    			archiveFiles(getDir(partner, slot), fileAge, archiveScheme, false, "", context, feedConfig);
		}
    }
    
    /**
     * Moves each entry of dir whose last-modified time plus fileAge is not after now into a folder
     * named by formatting that time with archiveScheme. current always names the entry being
     * handled so the error log can name it. One failure ends the pass over this dir.
     */
    private void archiveFiles(
    		String dir, 
    		long fileAge, 
    		String archiveScheme, 
    		boolean nested, 
    		String subFolder, 
    		RSBContext context, 
    		TaskFeedConfig feedConfig)
    {
    	String current = dir;
    	if (!As2Util.isDirectory(current))
    		return; 
    	
		try 
		{
			//Archive the files 
			String[] files = As2Util.listFiles(dir, "*");
			for (int j = 0; j < files.length; j++) 
			{
				current = files[j];
				// Nested log folders archive hidden files as well; the other slots skip them.
				if (nested || !As2Util.isHidden(current))
				{
					File file = new File(current);
			    	Date date = new Date(file.lastModified());
			        Date expiryDate = As2Util.addSeconds(date, (int)(fileAge / 1000));
					if (As2Util.compareTimes(expiryDate, As2Util.now()) < 1)
					{
						// The non-nested target is dir/D. The nested target is dir/../D/subFolder,
						// so Sent, Received and AsyncMDN entries with the same date share one D
						// folder.
						String target = As2Util.combinePath(dir, (nested ? "../" : "") + As2Util.formatDate(date, archiveScheme) + (nested ? ("/" + subFolder) : ""));
						// The target folder is created on first use; later entries with the same
						// formatted date reuse it.
						if (!As2Util.isDirectory(target))
							As2Util.createDirectory(target);
						As2Util.moveFile(current, target);
					}
				}
			}
			
			//Archive the folders 
			if (nested)
			{
				// Only nested log folders also move whole subdirectories, each aged by its own
				// last-modified time.
				String[] subDirs = As2Util.listDirectories(dir, "*");
				for (int j = 0; j < subDirs.length; j++) 
				{
					current = subDirs[j];
			    	File file = new File(current);
			    	Date date = new Date(file.lastModified());
			        Date expiryDate = As2Util.addSeconds(date, (int)(fileAge / 1000));
					if (As2Util.compareTimes(expiryDate, As2Util.now()) < 1)
					{
						String target = As2Util.combinePath(dir, "../" + As2Util.formatDate(date, archiveScheme) + "/" + subFolder);
						if (!As2Util.isDirectory(target))
							As2Util.createDirectory(target);
						As2Util.moveFile(current, target);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			RSBLogService log = (RSBLogService)context.getService("log.service");
			log.logError("Could not archive " + current + ": " + As2Util.exceptionMessage(e));
		}
    }
    
    /**
     * Uses the same slot dispatch as archiving. The logs slot is cleared per Sent, Received and
     * AsyncMDN subfolder with subdirectories included; other slots are cleared at file level only.
     */
    private void clearFiles(int slot, long fileAge, RSBContext context, TaskFeedConfig feedConfig)
    {
    	for (int i = 0; i < partners.size(); i++)
    	{
    		String partner = (String)partners.get(i);
    		if (slot == 1)
    		{
    			clearFiles(As2Util.combinePath(getDir(partner, slot), "Sent"), fileAge, true, context, feedConfig);
    			clearFiles(As2Util.combinePath(getDir(partner, slot), "Received"), fileAge, true, context, feedConfig);
    			clearFiles(As2Util.combinePath(getDir(partner, slot), "AsyncMDN"), fileAge, true, context, feedConfig);
    		}
    		else 
    			clearFiles(getDir(partner, slot), fileAge, false, context, feedConfig);
		}
    }
    
    /**
     * Deletes files, and when nested also whole subdirectories, whose last-modified time plus
     * fileAge seconds is not after now; hidden files are not skipped. A failure is logged with the
     * entry being handled and ends the pass over dir.
     */
    private void clearFiles(String dir, long fileAge, boolean nested, RSBContext context, TaskFeedConfig feedConfig)
    {
    	String current = dir;
    	if (!As2Util.isDirectory(current))
    		return;
    	
	    try
	    {
	    	//Clear out the files 
			String[] files = As2Util.listFiles(dir, "*");
			for (int j = 0; j < files.length; j++) 
			{
				current = files[j];
		    	File file = new File(current);
		        // For example, fileAge 604,800,000 ms gives 604,800 s, so a file modified exactly
		        // seven days ago qualifies.
		        Date expiryDate = As2Util.addSeconds(new Date(file.lastModified()), (int)(fileAge / 1000));
				if (As2Util.compareTimes(expiryDate, As2Util.now()) < 1)
				{
					As2Util.deleteFile(current);
				}
			}
			
			//Clear out the folders 
			if (nested)
			{
				String[] subDirs = As2Util.listDirectories(dir, "*");
				for (int j = 0; j < subDirs.length; j++) 
				{
					current = subDirs[j];
			        File file = new File(current);
			        Date expiryDate = As2Util.addSeconds(new Date(file.lastModified()), (int)(fileAge / 1000));
					if (As2Util.compareTimes(expiryDate, As2Util.now()) < 1)
					{
						As2Util.deleteDirectory(current);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			RSBLogService log = (RSBLogService)context.getService("log.service");
			log.logError("Could not clear " + current + ": " + As2Util.exceptionMessage(e));
		}
    }
    
    /**
     * The slot must already exist, or Vector.get throws. A partner with no entry in the slot gives
     * null.
     */
    private String getDir(String partner, int slot)
    {
    	Hashtable hashtable = (Hashtable)dirs.get(slot);
    	return (String)hashtable.get(partner);
    }
    
    /**
     * Appends empty tables until index slot exists, then stores the partner's path, replacing any
     * earlier one; for example, an empty list and slot 6 gives seven tables. Hashtable rejects a
     * null path with NullPointerException.
     */
    private void setDir(String partner, int slot, String value)
    {
    	while (dirs.size() <= slot)
    		dirs.add(new Hashtable());
    	Hashtable hashtable = (Hashtable)dirs.get(slot);
    	hashtable.put(partner, value);
    }
    
	/**
	 * Errors reported through the listener are dropped.
	 */
	public void fireError(int code, String message) 
	{
	}
	
	public void fireProperty(String name, String value) 
	{
	}
	
	/**
	 * The only callback with an effect: each reported partner name is appended, and the url
	 * argument is ignored.
	 */
	public void firePartner(String partner, String url) 
	{
		partners.add(partner);
	}
	
	public void firePartnerDirectory(String partner, String[] dirs) 
	{
	}
}
