package PelvaLix;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Service configuration feed update.
 */
public class TaskFeedConfig extends ConnectorBase {
	/**
	 * Item collecting task updates.
	 */
	private RSBItem settingsItem;

	/**
	 * Config update feed.
	 */
	private String updateFeed;

	/**
	 * External context.
	 */
	private RSBContext context;

	/**
	 * Constructs for properties from the input RSB context. This ctor reads the
	 * localsettingsfeed input, and calls it.
	 * 
	 * @param ctx
	 *            An active RSBContext.
	 * @throws RSBException
	 */
	public TaskFeedConfig(RSBContext ctx) throws RSBException {
		super(ctx);

		String feed = ctx.getInput("localsettingsfeed");

		// Without localsettingsfeed, settingsItem, updateFeed and context stay unset, and
		// pushUpdate throws.
		if (!As2Util.isEmpty(feed)) {
			// The item is created before the feed call because every getter reads its
			// attributes.
			item = ctx.createItem();
			ctx.call(feed, ctx.getInputItem(), this);
			// The culture is read only after the feed call, and it falls back to "en" when empty.
			FileProcessor.defaultLanguage = getCulture();

			settingsItem = ctx.createItem();
			updateFeed = feed;
			context = ctx;
		}
	}

	/**
	 * Gets the threadSafe.
	 * 
	 * @return The threadSafe.
	 * @throws RSBException
	 */
	public boolean isThreadSafe() throws RSBException {
		// The key is spelled "fa:ThreadSafty" and must match the feed attribute exactly.
		return As2Util
				.toBoolean(item.getAttr("fa:ThreadSafty"), true);
	}

	/**
	 * Gets the automationCert.
	 * 
	 * @return The automationCert.
	 * @throws RSBException
	 */
	public String getAutomationCert() throws RSBException {
		return item.getAttr("fa:AutomationCert");
	}

	/**
	 * Gets the localhost.
	 * 
	 * @return The localhost.
	 * @throws RSBException
	 */
	public String getLocalhost() throws RSBException {
		return item.getAttr("fa:Localhost");
	}

	/**
	 * Gets the logDebug.
	 * 
	 * @return The logDebug.
	 * @throws RSBException
	 */
	public boolean isLogDebug() throws RSBException {
		return As2Util.toBoolean(item.getAttr("fa:LogDebug"), false);
	}

	/**
	 * Gets the maxConcurrentThreads.
	 * 
	 * @return The maxConcurrentThreads.
	 * @throws RSBException
	 */
	public int getMaxConcurrentThreads() throws RSBException {
		return As2Util.toInt(item.getAttr("fa:MaxConcurrentThreads"),
				1);
	}

	/**
	 * Gets the maxFilesPerPartnerPerThread.
	 * 
	 * @return The maxFilesPerPartnerPerThread.
	 * @throws RSBException
	 */
	public int getMaxFilesPerPartnerPerThread() throws RSBException {
		return As2Util.toInt(
				item.getAttr("fa:MaxFilesPerPartnerPerThread"), 5);
	}

	/**
	 * Gets the notifyCertExpiry.
	 * 
	 * @return The notifyCertExpiry.
	 * @throws RSBException
	 */
	public boolean isNotifyCertExpiry() throws RSBException {
		return As2Util.toBoolean(item.getAttr("fa:NotifyCertExpiry"),
				false);
	}

	/**
	 * Gets the culture.
	 * 
	 * @return The culture.
	 * @throws RSBException
	 */
	public String getCulture() throws RSBException {
		return As2Util.defaultIfEmpty(item.getAttr("fa:Culture"), "en");
	}

	/**
	 * Gets the specified task.
	 * 
	 * @param name
	 *            Name of task to get.
	 * @return Task or null.
	 * @throws RSBException
	 */
	public TaskSettings getTask(String name) throws RSBException {
		TaskSettings t = loadTask(item, "fa:Task_" + name + "_*");

		// The name is set only on a loaded task; when no attribute matches, null is returned.
		if (t != null) {
			t.name = name;
		}

		return t;
	}

	/**
	 * Gets an array of all tasks.
	 * 
	 * @return Array of tasks or null.
	 * @throws RSBException
	 */
	public TaskSettings[] getTasks() throws RSBException {
		return loadTasks(item, "fa:Task_*");
	}

	/**
	 * Sets the specified task.
	 * 
	 * @param t
	 *            Task to set.
	 * @throws RSBException
	 */
	public void setTask(TaskSettings t) throws RSBException {
		if (t == null || As2Util.isEmpty(t.name)) {
			throw new As2Exception("Invalid task instance.");
		}

		// Updates go to settingsItem under "task:" keys, so getTask and getTasks, which read "fa:"
		// keys from the item, do not see them.
		String prefix = "task:Task_" + t.name + "_";
		settingsItem.setAttr(prefix + "LastRun", As2Util.format(t.lastRun, "s"));
		settingsItem.setAttr(prefix + "FileAge",
				As2Util.stringOf(t.fileAge));
		settingsItem.setAttr(prefix + "RunInterval",
				As2Util.stringOf(t.runInterval));

		// Empty optional fields are skipped rather than written, so this method cannot clear them.
		if (!As2Util.isEmpty(t.archiveScheme)) {
			settingsItem.setAttr(prefix + "ArchiveScheme", t.archiveScheme);
		}

		if (!As2Util.isEmpty(t.beforeRun)) {
			settingsItem.setAttr(prefix + "BeforeRun", t.beforeRun);
		}

		if (!As2Util.isEmpty(t.afterRun)) {
			settingsItem.setAttr(prefix + "AfterRun", t.afterRun);
		}
	}

	/**
	 * Writes task settings updates back to the update feed.
	 * 
	 * @throws RSBException
	 */
	public void pushUpdate() throws RSBException {
		// Both are set only when the constructor found a localsettingsfeed input.
		if (As2Util.isEmpty(updateFeed) || context == null) {
			throw new As2Exception("No update feed or update rsbcontext.");
		}

		// Sends every update collected by setTask in one call.
		context.call(updateFeed, settingsItem);
	}

	/**
	 * Loads a task from the specified item actions.
	 * 
	 * @param item
	 *            Item to load from.
	 * @param pattern
	 *            Base pattern to load.
	 * @return Loaded task or null..
	 * @throws RSBException
	 */
	public static TaskSettings loadTask(RSBItem item, String pattern)
			throws RSBException {
		String[] names = item.listAttrs(pattern);

		// Returns null, not an empty task, when no attribute matches.
		if (names == null || names.length <= 0) {
			return null;
		}

		TaskSettings t = new TaskSettings();

		for (int z = 0; z < names.length; z++) {
			t.setValue(names[z].substring(pattern.length() - 1), item
					.getAttr(names[z]));
		}

		return t;
	}

	/**
	 * Loads the tasks from the specified item actions.
	 * 
	 * @param item
	 *            Item to load from.
	 * @param pattern
	 *            Base pattern to load.
	 * @return Loaded task or null..
	 * @throws RSBException
	 */
	public static TaskSettings[] loadTasks(RSBItem item, String pattern)
			throws RSBException {
		String[] names = item.listAttrs(pattern);

		if (names == null || names.length <= 0) {
			return null;
		}

		Hashtable tasks = new Hashtable();
		TaskSettings t;
		String[] parts;

		for (int z = 0; z < names.length; z++) {
			// Only names with exactly three '_' parts count. For example, "fa:Task_Daily_LastRun"
			// gives task "Daily" and field "LastRun", so a name with an extra '_' is skipped.
			parts = As2Util.split(names[z], false, "_");

			if (parts.length != 3) {
				continue;
			}

			// Attributes with the same task name fill one shared TaskSettings.
			if (tasks.containsKey(parts[1])) {
				t = (TaskSettings) tasks.get(parts[1]);
			} else {
				t = new TaskSettings();
				t.name = parts[1];
				tasks.put(parts[1], t);
			}

			t.setValue(parts[2], item.getAttr(names[z]));
		}

		int z = 0;
		// The order follows Hashtable enumeration, not attribute order. If every name was skipped,
		// the array is empty.
		TaskSettings[] result = new TaskSettings[tasks.size()];
		Enumeration keys = tasks.keys();

		while (keys.hasMoreElements()) {
			result[z++] = (TaskSettings) tasks.get(keys
					.nextElement());
		}

		return result;
	}
}
