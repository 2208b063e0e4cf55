package PelvaLix;

import java.io.File;

import belvomex.RSBContext;
import belvomex.RSBLogService;

/**
 * Marks a transfer as in progress with a lock file in the partner's lock directory, so a second
 * send of the same file (or restart of the same etag) skips it while the first one runs.
 */
public class FileLock
{
	// Creates <lockDir>/<name>.lock; returns its path, or "" when another transfer holds it
	public static String acquire(RSBContext context, String lockDir, String name)
	{
		try
		{
			File dir = new File(lockDir);
			dir.mkdirs();
			File file = new File(dir, new File(name).getName() + ".lock");
			if (file.createNewFile())
				return file.getPath();
		}
		catch (Exception ex)
		{
			((RSBLogService)context.getService("log.service")).logError("Unable to lock " + name + ": " + ex.getMessage());
		}
		return "";
	}

	public static void release(RSBContext context, String lockFile)
	{
		if (!new File(lockFile).delete())
			((RSBLogService)context.getService("log.service")).logError("Unable to release the lock " + lockFile);
	}
}
