/*
 * Sends the files matched by the file input to one partner in parallel. exec lists them and caps
 * how many are sent: five for unpaid licences, otherwise the configured per-thread maximum, where
 * -1 means no cap. It queues one SendTask per file on a WorkQueue sized by the concurrent-thread
 * setting. The tasks receive the shared lock object and the errors, message-id and result lists.
 * After finish, exec polls every 100 ms until the workers end, pushes one output item per reported
 * index, and throws one RSBException joining every collected error message.
 */
package belvomex.as2ops;

import PelvaLix.SelfConfig;
import PelvaLix.TaskFeedConfig;
import PelvaLix.FileProcessor;
import PelvaLix.As2Util;

import java.util.ArrayList;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class SendFile implements RSBOperation
{
	/**
	* Returns information about the operation
	* 
	* 
	* 
	*/
	public String info()
	{
	  	return "<rsb:info desc='Sends a file to a partner'>" + 
		"<ns prefix='as2' name='http://www.belvomex.com/ns?As2Ops/v2/'/>" +
		"<input name='selffeed' desc='The self infomation feed.' required='true'/>" +
		"<input name='partnerfeed' desc='The trading partner feed.' required='true'/>" +
		"<input name='file' desc='The file name.' required='true'/>" +
		"<input name='attachment#' desc='The attachment file.' />" +
		"<input name='localsettingsfeed' desc='The local settings feed.' />" +
		"<input name='mailfeed' desc='The send mail feed.' />" +
		"<input name='isauto' desc='Determine the send type.' values='FALSE,TRUE' default='FALSE' />" +
		"<input name='allowrestart' desc='Determine if allow restart for the resend.' values='FALSE,TRUE' default='FALSE' />" +

		"<output name='result' desc='The result of the process.' />" +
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
		SelfConfig self = new SelfConfig(context);
		As2PartnerSettings partner = new As2PartnerSettings(context);
		TaskFeedConfig config= new TaskFeedConfig(context);
		ArrayList errors = new ArrayList();
		ArrayList messageIds = new ArrayList();
		ArrayList encodedMessageIds = new ArrayList();
		ArrayList results = new ArrayList();
		String file =  context.getInput("file");
		boolean auto = As2Util.parseBoolean(context.getInput("isauto"), false);
		boolean allowRestart = As2Util.parseBoolean(context.getInput("allowrestart"), false);

		// Restart is forced off without a paid licence, whatever the input says.
		if (li.getPaidVersion() <= 0)
		{
			allowRestart = false;
		}

		int totalFile = 5;

		if (li.getPaidVersion() > 0)
			totalFile = config.getMaxFilesPerPartnerPerThread(); 

		int count = 0;
		Vector files = FileProcessor.listFiles(context, config, file);
		// The same lock object is passed to every SendTask, together with the shared lists.
		Object lock = new Object();
		WorkQueue queue = new WorkQueue(config.getMaxConcurrentThreads());

		try
		{
			// count advances with i, so queuing stops after totalFile files. Example: eight
			// matches on an unpaid licence queue only the first five.
			for (int i = 0; i < files.size() && (totalFile == -1 || count < totalFile); i++, count++)
			{
				String f = files.get(i).toString();

				Runnable task = new SendTask(
						context, f, 
						auto,	allowRestart, lock, li,
						self, partner, 	config, errors, encodedMessageIds, messageIds, results);

				queue.execute(task);
			}
		}
		finally
		{
			// finish runs in finally, so the workers get their stop tokens even if queuing throws.
			queue.finish();

			// isDone may also queue extra stop tokens while waiting.
			while(!queue.isDone())
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception ex)
				{}
			}

			// Only indexes present in both messageIds and results are reported.
			for (int i = 0; i < messageIds.size() && i < results.size(); i++)
			{
				context.setOutput("encodedmessageid", (String)encodedMessageIds.get(i));
				context.setOutput("messageid", (String)messageIds.get(i));
				context.setOutput("result", (String)results.get(i));
				context.pushItem();       	 		
			}

			if(errors.size() > 0)
			{
				String str = "";

				// Each element of errors must be an RSBException, because the cast would fail
				// otherwise.
				for (int i = 0; i < errors.size(); i++)
					str += ((RSBException)errors.get(i)).getMessage() + "\r\n";

				throw new RSBException("as2:sendfile", "SendFile operation failed.", str);
			}
		}
	}
}
