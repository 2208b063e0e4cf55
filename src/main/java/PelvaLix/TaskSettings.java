package PelvaLix;

import java.util.Date;

/**
 * One maintenance task of the local settings feed (fa:Task_&lt;name&gt;_&lt;field&gt;). The times are
 * in milliseconds; LastRun is written in the sortable "s" form (TaskFeedConfig.setTask).
 */
public class TaskSettings
{
	public String name;
	public Date lastRun;
	public long fileAge;
	public long runInterval;
	public String archiveScheme;
	public String beforeRun;
	public String afterRun;

	public TaskSettings()
	{
	}

	public TaskSettings(String name, Date lastRun, long runInterval)
	{
		this.name = name;
		this.lastRun = lastRun;
		this.runInterval = runInterval;
	}

	/**
	 * Sets one field from its feed text; an unknown field or an unreadable value is skipped.
	 */
	public void setValue(String field, String value)
	{
		try
		{
			if ("LastRun".equalsIgnoreCase(field))
				lastRun = As2Util.parseDate(value);
			else if ("FileAge".equalsIgnoreCase(field))
				fileAge = Long.parseLong(value.trim());
			else if ("RunInterval".equalsIgnoreCase(field))
				runInterval = Long.parseLong(value.trim());
			else if ("ArchiveScheme".equalsIgnoreCase(field))
				archiveScheme = value;
			else if ("BeforeRun".equalsIgnoreCase(field))
				beforeRun = value;
			else if ("AfterRun".equalsIgnoreCase(field))
				afterRun = value;
		}
		catch (Exception ex)
		{
		}
	}
}
