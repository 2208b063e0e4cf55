/*
 * Static helpers for a file-based message pipeline. They track each file's delivery state by
 * renaming it with status markers: ".failed[.code].N" for failures, ".etag[.x]" or ".msgid[.x]"
 * once sent. From the failure counter and the file's modification time they decide whether a file
 * may be retried. They also expand %placeholder% templates from message and connector data, run an
 * external command with the expanded arguments, and rebuild URLs relative to the current servlet
 * request. processReceivedFiles feeds moveFile, which calls markFailed on a failed move, so one
 * naming scheme links all of them.
 */
package PelvaLix;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBLogService;

public class FileProcessor
{
	private static final Object lock = new Object();
	// Sixteen colon-separated two-character groups, as in a certificate thumbprint
	public static final Pattern thumbprintPattern = Pattern.compile("(\\w{2}:){15}\\w{2}");
	public static String automatedSendUrl = null;
	public static String continueValue = "continue";

	/**
	 * Casts the request held by Util's HTTP context for this RSB context; resolveUrl depends on
	 * it.
	 */
	public static HttpServletRequest getRequest(RSBContext context)
	{
		return (HttpServletRequest)Util.getHttpContext(context).getRequest();
	}

	public static HttpServletResponse getResponse(RSBContext context)
	{
		return (HttpServletResponse)Util.getHttpContext(context).getResponse();
	}

	/**
	 * Sends only when the "mailfeed" input names a feed, passing it an item with "subject" and
	 * "message" attributes. An RSBException is logged rather than rethrown, so a failed
	 * notification never interrupts the caller.
	 */
	public static void sendAdminEmail(RSBContext context, TaskFeedConfig config, String subject, String message)
	{
		try
		{
			String feed = context.getInput("mailfeed");
			if (!Util.isEmpty(feed))
			{
				RSBItem item = context.createItem();
				item.setAttr("subject", subject);
				item.setAttr("message", message);
				context.call(feed, item);
			}
		}
		catch (RSBException ex)
		{
			((RSBLogService)context.getService("log.service")).logError("An attempt was made to notify the administrator via email that has failed: " + ex.getMessage());
		}
	}

	/**
	 * Pairs the i-th "a2p:headername" with the i-th "a2p:headervalue". When no names are present
	 * it returns null rather than an empty table. For a repeated name, the later pair overwrites
	 * the earlier one.
	 */
	public static Hashtable buildExtensionTable(RSBItem input) throws RSBException
	{
		int len = input.getAttrCount("a2p:headername");
		if (len == 0)
			return null;
		Hashtable headers = new Hashtable();
		for (int i = 0; i < len; i++)
			headers.put(input.getAttr("a2p:headername", i), input.getAttr("a2p:headervalue", i));

		return headers;
	}

	/**
	 * Null text writes nothing. Otherwise the text is encoded as US-ASCII, written through
	 * writeBytes, and any failure is wrapped in an As2Exception.
	 */
	public static void writeText(RSBContext context, String path, String text, boolean append) throws As2Exception
	{
		if (text == null)
			return;
		try
		{
			writeBytes(context, path, Util.getBytes(text, "US-ASCII"), append);
		}
		catch (Exception ex)
		{
			throw (new As2Exception(ex));
		}
	}

	public static void writeBytes(RSBContext context, String path, byte[] bytes, boolean append) throws As2Exception
	{
		// A null byte array or an empty path is skipped silently. Util.writeFile always receives
		// the append flag and its negation, so the two flags never agree.
		if (bytes != null && !Util.isEmpty(path))
			try
			{
				Util.writeFile(context, bytes, path, !append, append);
			}
			catch (Exception ex)
			{
				throw (new As2Exception(ex));
			}
	}

	/**
	 * True once lastModified plus ageSeconds has been reached. For example, a file modified at
	 * 12:00:00 with ageSeconds 300 counts as expired from 12:05:00 on. Multiplying by 1000L widens
	 * to long, so large ages do not overflow int. A missing path or a directory gives false.
	 */
	public static boolean isFileExpired(String filePath, int ageSeconds)
	{
		File file = new File(filePath);
		if (file.exists() && file.isFile())
		{
			Date fileTime = new Date(file.lastModified() + ageSeconds * 1000L);
			Date currentTime = Util.now();
			return fileTime.compareTo(currentTime) <= 0;
		}
		return false;
	}

	// A file is expired when it is ageSeconds old and has not yet failed maxAttempts times
	public static boolean isFileExpired(RSBContext context, String filePath, int maxAttempts, int ageSeconds)
	{
		try
		{
			String fileName = Util.getFileName(context, filePath);
			// The counter is the text after the final dot. For example, "a.edi.failed.3" with
			// maxAttempts 3 gives 3 >= 3, so the file is never treated as expired. A maxAttempts
			// of 0 disables this limit.
			if (maxAttempts != 0 && fileName.indexOf(".failed.") != -1 && Util.parseInt(Util.getExtension(fileName).substring(1), 1) >= maxAttempts)
				return false;
		}
		catch (Exception ex)
		{
			// Any failure while reading the name counts as not expired.
			return false;
		}
		return isFileExpired(filePath, ageSeconds);
	}

	/**
	 * A file without a ".failed." marker may always be sent. A failed file may be sent only while
	 * its counter is below a non-zero retryMax and at least retryMinutes have passed since it was
	 * last modified. Any exception gives false.
	 */
	public static boolean retryFailedFile(RSBContext context, String filePath, int retryMax, int retryMinutes)
	{
		try
		{
			String fileName = Util.getFileName(context, filePath);
			if (fileName.indexOf(".failed.") == -1)
				return true;
			String countText = Util.getExtension(fileName).substring(1);
			int failCount = Util.parseInt(countText, 1);
			if (retryMax != 0 && failCount >= retryMax)
				return false;
			File file = new File(filePath);
			if (file.exists() && file.isFile())
			{
				Date fileTime = Util.addMinutes(new Date(file.lastModified()), retryMinutes);
				Date currentTime = Util.now();
				if (fileTime.compareTo(currentTime) <= 0)
				{
					// Touching the file restarts the wait. For example, with a failed.2 file,
					// retryMax 3 and retryMinutes 10, a file last modified at 12:00 returns true
					// at 12:10, and the next retry then waits until 12:20.
					file.setLastModified(Util.now().getTime());
					return true;
				}
			}
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	public static void renameForRetry(RSBContext context, String filePath, String folderPath) throws IOException, RSBException
	{
		Util.createDirectory(context, folderPath);
		// Everything from the first ".failed." on is dropped before the name is resolved against
		// folderPath. For example, "in/a.edi.failed.2" becomes "in/a.edi". The folder is created
		// first so the rename has a target.
		String path = filePath.indexOf(".failed.") > 0 ? filePath.substring(0, filePath.indexOf(".failed.")) : filePath;
		String targetPath = Util.resolvePath(context, path, folderPath);
		Util.renameFile(filePath, targetPath);
	}

	public static int markFailed(RSBContext context, TaskFeedConfig config, String filePath)
	{
		// Delegates with no error code, so the name gets plain ".failed.N".
		return markFailedWithCount(context, config, filePath, null);
	}

	// Appends ".failed[.code].1" on the first failure, otherwise increments the trailing counter
	public static int markFailedWithCount(RSBContext context, TaskFeedConfig config, String filePath, String errorCode)
	{
		int failCount;
		failCount = 1;
		try
		{
			String fileName = Util.getFileName(context, filePath);
			// The error code becomes an extra name segment only when it is non-empty.
			String ext = Util.isEmpty(errorCode) ? "" : "." + errorCode;
			if (fileName.indexOf(".failed.") == -1)
			{
				String dir = Util.getDirectory(filePath);
				// First failure: "a.edi" becomes "a.edi.failed.1", or "a.edi.failed.E1.1" with
				// error code E1.
				String path = fileName + ".failed" + ext + ".1";
				path = Util.combinePath(dir, path);
				Util.renameFile(filePath, path);
				return 1;
			}
			// Later failures: the final extension ".1" is parsed and incremented. The name without
			// that extension, "a.edi.failed.E1", keeps the code and gets ".2".
			String countText = Util.getExtension(filePath);
			countText = countText.substring(1);
			failCount = Util.parseInt(countText, 1);
			failCount++;
			String dir = Util.getDirectory(filePath);
			String baseName = Util.getFileNameWithoutExtension(context, fileName);
			String path = Util.combinePath(dir, baseName + "." + failCount);
			Util.renameFile(filePath, path);
			return failCount;
		}
		catch (Exception ex)
		{
			// On any error the file keeps its old name and the count computed so far is returned.
			RSBLogService log = (RSBLogService)context.getService("log.service");
			log.logError("Unable to mark a file as failed: " + Util.getErrorMessage(ex) + "\r\n\t" + filePath + " is unchanged.");
		}
		return failCount;
	}

	public static void markSentEtag(RSBContext context, String filePath, String ext)
	{
		markSent(context, filePath, ext, "etag");
	}

	public static void markSentMsgId(RSBContext context, String filePath, String ext)
	{
		markSent(context, filePath, ext, "msgid");
	}

	/**
	 * Earlier status is removed first, then ".type[.ext]" is appended. For example,
	 * "a.edi.failed.2" with type "etag" and ext "abc" becomes "a.edi.etag.abc". Stripping happens
	 * only when a failed marker or a marker of the same type is present.
	 */
	public static void markSent(RSBContext context, String filePath, String ext, String type)
	{
		try
		{
			String fileName = Util.getFileName(context, filePath);
			String suffix = Util.isEmpty(ext) ? "" : "." + ext;
			int oldFailedMarkerIndex = fileName.indexOf(".failed.");
			int oldSentMarkerIndex = fileName.indexOf("." + type + ".");
			if ((oldFailedMarkerIndex > -1) || (oldSentMarkerIndex > -1))
				fileName = stripStatusSuffix(context, fileName);
			String dir = Util.getDirectory(filePath);
			String path = fileName + "." + type + suffix;
			path = Util.combinePath(dir, path);
			Util.renameFile(filePath, path);
		}
		catch (Exception ex)
		{
			RSBLogService log = (RSBLogService)context.getService("log.service");
			log.logError("Unable to mark a file as sent with etag: " + Util.getErrorMessage(ex) + "\r\n\t" + filePath + " is unchanged.");
		}
	}

	/**
	 * A file path yields its own absolute path. A directory yields only the regular files directly
	 * inside it, in the order File.listFiles returns them. A missing path raises an RSBException,
	 * which is logged and rethrown wrapped as an As2Exception, as is any other failure.
	 */
	public static Vector listFiles(RSBContext context, TaskFeedConfig config, String filePath) throws RSBException
	{
		Vector paths = new Vector();
		try
		{
			File file = new File(filePath);
			if (!file.exists())
				throw (new RSBException("sendfile", "File or directory not found."));
			if (file.isFile())
				paths.add(file.getAbsolutePath());
			else if (file.isDirectory())
			{
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					file = files[i];
					if (file.isFile())
						paths.add(file.getAbsolutePath());
				}
			}
		}
		catch (Exception ex)
		{
			((RSBLogService)context.getService("log.service")).logError(ex);
			throw (new As2Exception(ex));
		}
		return paths;
	}

	public static void executeOutboundCommand(String command, String template, OutboundMessage message, String fileName, ConnectorBase base) throws Exception
	{
		// Placeholders are expanded before the command line is split, so expanded values are
		// subject to the same quoting rules.
		runProcess(command, expandOutboundTemplate(template, message, fileName, base));
	}

	public static void executeInboundCommand(String command, String template, InboundMessage message, String fileName, ConnectorBase base) throws Exception
	{
		runProcess(command, expandInboundTemplate(template, message, fileName, base));
	}

	/**
	 * An empty command runs nothing. Any failure to start or wait is rethrown with the command
	 * name attached.
	 */
	private static void runProcess(String command, String arguments) throws Exception
	{
		if (!Util.isEmpty(command))
			try
			{
				String[] commandArr = splitCommandLine(command, arguments);
				// Error output is merged into standard output and both are discarded, so the child
				// cannot stall on a full pipe. Closing stdin gives it end-of-input. waitFor blocks
				// until the child exits, and the exit code is not checked.
				Process p = new ProcessBuilder(commandArr).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				p.getOutputStream().close();
				p.waitFor();
			}
			catch (Exception procException)
			{
				throw (new Exception(Util.format("{0} could not be run: {1}", new String[] { command, Util.getErrorMessage(procException) })));
			}
	}

	// Splits the command and its arguments on spaces, keeping double-quoted parts together
	private static String[] splitCommandLine(String command, String arguments)
	{
		Vector vcArgs = new Vector();
		// inQuote carries over from the command pass to the arguments pass. A quote left open in
		// the command therefore continues into the arguments.
		boolean inQuote = false;
		for (int i = 0; i < 2; i++)
		{
			String args = i == 0 ? command : arguments;
			String substr = "";
			for (int x = 0; x < args.length(); x++)
			{
				char curChar = args.charAt(x);
				// Example: command "tool" with arguments "\"a.txt\" -v" yields ["tool", "a.txt",
				// "-v"]. Runs of spaces outside quotes produce no empty tokens.
				if (curChar == ' ' && !inQuote && substr.length() > 0)
				{
					vcArgs.add(substr);
					substr = "";
				}
				else if (curChar == '\"' && inQuote)
				{
					vcArgs.add(substr);
					substr = "";
					inQuote = false;
				}
				else if (curChar == '\"' && !inQuote)
					inQuote = true;
				else if (curChar != ' ')
					substr = substr + curChar;
			}
			if (substr.length() > 0)
			{
				vcArgs.add(substr);
				substr = "";
			}
		}
		return (String[])vcArgs.toArray(new String[vcArgs.size()]);
	}

	/**
	 * Works on the file name only, so the directory part is dropped. The name is cut at the first
	 * ".failed." if present, else at ".etag.", else at ".msgid.". For example, "a.edi.etag.x"
	 * becomes "a.edi". A marker with no dot after it, such as a trailing ".etag", stays in place.
	 */
	public static String stripStatusSuffix(RSBContext context, String filePath) throws Exception
	{
		String fileName = Util.getFileName(context, filePath);
		int oldFailedMarkerIndex = fileName.indexOf(".failed.");
		int oldEtagsMarkerIndex = fileName.indexOf(".etag.");
		int oldMsgIdMarkerIndex = fileName.indexOf(".msgid.");
		if (oldFailedMarkerIndex != -1)
			fileName = fileName.substring(0, oldFailedMarkerIndex);
		else if (oldEtagsMarkerIndex >= 0)
			fileName = fileName.substring(0, oldEtagsMarkerIndex);
		else if (oldMsgIdMarkerIndex >= 0)
			fileName = fileName.substring(0, oldMsgIdMarkerIndex);
		return fileName;
	}

	/**
	 * Fills the message's address and message-ID placeholders, then the shared ones in
	 * expandTemplate. An empty or null template is returned unchanged.
	 */
	public static String expandOutboundTemplate(String template, OutboundMessage message, String fileName, ConnectorBase base) throws RSBException
	{
		if (Util.isEmpty(template))
			return template;
		template = Util.replace(template, "%as2to%", quoteIfNeeded(message.getAs2To()));
		template = Util.replace(template, "%as2from%", quoteIfNeeded(message.getAs2From()));
		template = Util.replace(template, "%messageid%", quoteIfNeeded(message.getMessageId()));
		return expandTemplate(template, fileName, base);
	}

	public static String expandInboundTemplate(String template, InboundMessage message, String fileName, ConnectorBase base) throws RSBException
	{
		if (Util.isEmpty(template))
			return template;
		template = Util.replace(template, "%as2to%", quoteIfNeeded(message.getAs2To()));
		template = Util.replace(template, "%as2from%", quoteIfNeeded(message.getAs2From()));
		template = Util.replace(template, "%messageid%", quoteIfNeeded(message.getMessageId()));
		template = Util.replace(template, "%logname%", quoteIfNeeded(message.getLogName()));
		// %organization% is resolved here from "a2p:friendlyname" alone, or "" when that is
		// absent. expandTemplate's fallback to "a2p:orgname" therefore never applies to inbound
		// templates.
		template = Util.replace(template, "%organization%", quoteIfNeeded(Util.valueOrDefault(base.item.getAttr("a2p:friendlyname"), "")));
		try
		{
			// %filenamewritten% is filled only when an output file is set. Any error leaves the
			// placeholder in the text.
			if (message.getOutputFile() != null)
				template = Util.replace(template, "%filenamewritten%", quoteIfNeeded(message.getFileNameWritten()));
		}
		catch (Exception ex)
		{
		}
		if (template.indexOf("%subject%") >= 0)
		{
			// Only the first header named exactly "subject" (case-sensitive) is used. Without one,
			// %subject% stays in the text.
			int headerCount = message.getHeaderCount();
			for (int i = 0; i < headerCount; i++)
				if (message.getHeaderName(i).equals("subject"))
				{
					template = Util.replace(template, "%subject%", quoteIfNeeded(message.getHeaderValue(i)));
					break;
				}
		}
		if (template.indexOf("%attachments%") >= 0)
		{
			String attachments = "";
			// Each attachment has its double quotes removed and is then wrapped in quotes,
			// separated by spaces. No attachments gives an empty string.
			for (int i = 0; i < message.getAttachmentCount(); i++)
				attachments = attachments + "\"" + String.valueOf(message.getAttachment(i)).replace("\"", "") + "\" ";
			attachments = attachments.trim();
			template = Util.replace(template, "%attachments%", attachments);
		}
		return expandTemplate(template, fileName, base);
	}

	public static String expandTemplate(String template, String filePath, ConnectorBase base) throws RSBException
	{
		if (Util.isEmpty(template))
			return template;
		// %organization% falls back from "a2p:friendlyname" to "a2p:orgname" to "".
		template = Util.replace(template, "%organization%", quoteIfNeeded(Util.valueOrDefault(base.item.getAttr("a2p:friendlyname"), Util.valueOrDefault(base.item.getAttr("a2p:orgname"), ""))));
		template = Util.replace(template, "%filename%", quoteIfNeeded(filePath));
		template = Util.replace(template, "%shortdate%", quoteIfNeeded(Util.formatShortDate(Util.now())));
		template = Util.replace(template, "%longdate%", quoteIfNeeded(Util.formatLongDate(Util.now())));
		// Regex and date masks run after the fixed placeholders, so their results are not quoted
		// by quoteIfNeeded.
		template = replaceRegexFilename(template, filePath);
		template = replaceDateFormat(template);
		return template;
	}

	/**
	 * Only the first %regexfilename:mask% is read. Its regex is applied to filePath, and the first
	 * match then replaces every %regexfilename:...% in the template, even ones with other masks.
	 * For example, mask \d+ with "order123.xml" gives "123". With no match the placeholder stays.
	 * quoteReplacement keeps any $ or \ in the file name literal.
	 */
	protected static String replaceRegexFilename(String template, String filePath)
	{
		Pattern regexFilenamePattern;
		Matcher regexFilenameMatcher;
		String regexFilenamePatternString;
		Pattern filenamePattern;
		Matcher filenameMatcher;
		regexFilenamePatternString = "%regexfilename:(.+?)%";
		regexFilenamePattern = Pattern.compile(regexFilenamePatternString);
		regexFilenameMatcher = regexFilenamePattern.matcher(template);
		if (regexFilenameMatcher.find())
		{
			String regexFilenameMask = regexFilenameMatcher.group(1);
			filenamePattern = Pattern.compile(regexFilenameMask);
			filenameMatcher = filenamePattern.matcher(filePath);
			if (filenameMatcher.find())
				template = regexFilenameMatcher.replaceAll(Matcher.quoteReplacement(filenameMatcher.group(0)));
		}
		return template;
	}

	/**
	 * The first %dateformat:mask% decides the format of the current time. That one value then
	 * replaces every %dateformat:...% occurrence.
	 */
	protected static String replaceDateFormat(String template)
	{
		Pattern dateFormatPattern;
		Matcher dateFormatMatcher;
		String dateFormatPatternString;
		dateFormatPatternString = "%dateformat:(.+?)%";
		dateFormatPattern = Pattern.compile(dateFormatPatternString);
		dateFormatMatcher = dateFormatPattern.matcher(template);
		if (dateFormatMatcher.find())
		{
			String dateFormatMask = dateFormatMatcher.group(1);
			Date date = Util.now();
			String displayDate = Util.formatDate(date, dateFormatMask);
			template = dateFormatMatcher.replaceAll(Matcher.quoteReplacement(displayDate));
		}
		return template;
	}

	/**
	 * Removes double quotes, then wraps the value in quotes when it contains a space, "<" or ">",
	 * or is empty. Null therefore becomes "\"\"", and "my file.txt" becomes "\"my file.txt\"".
	 * splitCommandLine then treats the quoted value as a single argument.
	 */
	private static String quoteIfNeeded(String arg)
	{
		if (arg == null)
			arg = "";
		arg = arg.replace("\"", "");
		if ((arg.indexOf(" ") >= 0) || (arg.indexOf("<") >= 0) || (arg.indexOf(">") >= 0) || arg.length() == 0)
			arg = "\"" + arg + "\"";
		return arg;
	}

	public static void requestSslUrl(String basePathUrl, String automationCert)
	{
		OutboundMessage m = new OutboundMessage();
		// Uses a 300 timeout, accepts the given server certificate when one is supplied, and sends
		// the "GetSSLURL=" config; its result is not returned.
		m.setTimeout(300);
		if (!Util.isEmpty(automationCert))
			m.setSslAcceptServerCert(automationCert);
		m.config("GetSSLURL=" + basePathUrl);
	}

	public static String resolveUrl(RSBContext context, String path) throws As2Exception
	{
		try
		{
			HttpServletRequest request = getRequest(context);
			String httpUrl = "";
			String defaultHttpPort = "80";
			String defaultHttpsPort = "443";
			String pathInfo = "";
			String queryString = "";
			StringBuffer fullUrlBuff = request.getRequestURL();
			if (request.getQueryString() != null)
				fullUrlBuff.append("?" + request.getQueryString());
			String fullUrl = fullUrlBuff.toString();
			URL u = new URL(fullUrl);
			String protocol = u.getProtocol();
			String portString = Integer.toString(u.getPort());
			String host = u.getHost();
			String userInfo = u.getUserInfo();
			String reqPath = request.getRequestURI();
			// Keeps the trailing slash, so "/app/admin/page.rst" gives "/app/admin/".
			String reqPathDir = reqPath.substring(0, reqPath.lastIndexOf("/") + 1);
			String baseUrl = protocol + "://";
			if (!Util.isEmpty(userInfo))
				baseUrl += userInfo + "@";
			baseUrl += host;
			if (u.getPort() != -1 && (!portString.equals(defaultHttpPort)) && (!portString.equals(defaultHttpsPort)))
				baseUrl = baseUrl + ":" + portString;
			if (Util.isEmpty(path))
				pathInfo = baseUrl + reqPathDir;
			else
			{
				if (path.startsWith("~"))
				{
					pathInfo = baseUrl + request.getContextPath();
					if (!pathInfo.endsWith("/"))
						pathInfo += "/";
					path = Util.replaceString(path, "~/", "");
				}
				else
				{
					if (path.startsWith("/"))
						path = path.substring(1);
					pathInfo = baseUrl + reqPathDir;
				}
				// Only the first piece after a "?" is appended back as the query.
				String[] fullQueryArr = Util.split(path, false, "?");
				pathInfo = pathInfo + fullQueryArr[0];
				if (fullQueryArr.length > 1)
					pathInfo = pathInfo + "?" + fullQueryArr[1];
			}
			return pathInfo;
		}
		catch (MalformedURLException urlEx)
		{
			throw (new As2Exception("Invalid request url."));
		}
		catch (Throwable t)
		{
			throw (new As2Exception("The HttpContext cannot be null."));
		}
	}

	/**
	 * The body is inserted without escaping, and a line separator follows the closing tag.
	 */
	public static String wrapXmlElement(String tag, String body)
	{
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		return startTag + body + endTag + Util.lineSeparator;
	}

	public static void moveFile(RSBContext context, boolean ok, String inFile, String successFolder, String outputFolder, String failedFolder, TaskFeedConfig config) throws RSBException
	{
		String sourcePath;
		String destinationPath;
		sourcePath = "";
		destinationPath = "";
		try
		{
			sourcePath = Util.getFileName(context, inFile);
			// Drops everything up to and including the first dot of the name before resolving it
			// into the success or failed folder. For example, "abc.invoice.edi" becomes
			// "invoice.edi". A name with no dot is kept whole.
			destinationPath = Util.resolvePath(context, sourcePath.substring(sourcePath.indexOf(".") + 1), ok ? successFolder : failedFolder);
			Util.renameFile(inFile, destinationPath);
			// Failed moves then get the ".failed.1" marker at their new location.
			if (!ok)
			  markFailed(context, config, destinationPath);
		}
		catch (Exception ex)
		{
			((RSBLogService)context.getService("log.service")).logError(Util.format("ERROR: {0}", new String[] { Util.getErrorMessage(ex) }));
			if (config.isLogDebug())
				((RSBLogService)context.getService("log.service")).log("debug", "Unable to move " + sourcePath + " to " + destinationPath + ": " + Util.getErrorMessage(ex));
		}
	}

	/**
	 * Each "*.rcv" or "*.fail" file in outboundFolder is a marker. The part of its name before the
	 * first dot, after dropping the extension, is a key. Every pending file named key + ".*" moves
	 * to the success or failed folder. For example, "abc.rcv" moves "abc.invoice.edi" to the
	 * success folder as "invoice.edi". moveFile logs its own errors, so the marker is deleted even
	 * if a move failed.
	 */
	public static void processReceivedFiles(RSBContext context, String outboundFolder, String pendingFolder, String successFolder, String outputFolder, String failedFolder, TaskFeedConfig config) throws IOException, RSBException
	{
		String[] files;
		String fileSpec;
		String[] matchingFiles;
		files = Util.listFiles(outboundFolder, "*.rcv");
		for (int i = 0; i < files.length; i++)
		{
			fileSpec = Util.getFileNameWithoutExtension(context, files[i]);
			if (fileSpec.indexOf(".") >= 0)
				fileSpec = fileSpec.substring(0, fileSpec.indexOf("."));
			matchingFiles = Util.listFiles(pendingFolder, fileSpec + ".*");
			
			try
			{
				for (int j = 0; j < matchingFiles.length; j++)
					moveFile(context, true, matchingFiles[j], successFolder, outputFolder, failedFolder, config);
				Util.deleteFile(files[i]);
			}
			catch (Exception ex)
			{
			}
		}
		files = Util.listFiles(outboundFolder, "*.fail");
		for (int i = 0; i < files.length; i++)
		{
			fileSpec = Util.getFileNameWithoutExtension(context, files[i]);
			if (fileSpec.indexOf(".") >= 0)
				fileSpec = fileSpec.substring(0, fileSpec.indexOf("."));
			matchingFiles = Util.listFiles(pendingFolder, fileSpec + ".*");
			try
			{
				for (int j = 0; j < matchingFiles.length; j++)
					moveFile(context, false, matchingFiles[j], successFolder, outputFolder, failedFolder, config);
				Util.deleteFile(files[i]);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static String defaultLanguage = "en";
	private static Hashtable cache = new Hashtable();
}
