package PelvaLix;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * The Lock Operation takes a named lock (a lock file, as FileLock makes for a transfer) or
 * releases one taken before.
 */
public class LockOperation extends TaskOperation{
    public String describe() { 
        return "<rsb:info desc='Take or release a named lock.'>" + 
            "<ns prefix='app' name='http://www.belvomex.com/ns?AppOps/v1/'/>" + 
            "<input name='lockdir' desc='Directory where the lock files are kept.'/>" +
            "<input name='lockname' desc='The name of the lock to take.'/>" +
            "<input name='lockfile' desc='The lock file of a lock taken before, to release it.'/>" +
            "<output name='lockfile' desc='The lock file, when the lock was taken.'/>" +
            "<output name='warning#' desc='Any warning messages'  />" +
            "</rsb:info>";
    }

    /**
      * Release the given lock file, or take the named lock; a lock that is held is refused with a
      * warning.
      */
    public void execute( RSBContext ctx ) throws RSBException {
        String lockFile = ctx.getInput("lockfile");
        String lockDir = ctx.getInput("lockdir");
        String lockName = ctx.getInput("lockname");
        
        if (!AppUtils.isEmpty(lockFile)){
            FileLock.release(ctx, lockFile);
        }else if (AppUtils.isEmpty(lockDir) || AppUtils.isEmpty(lockName)){
            warn(ctx, "The lock directory and the lock name must be set.");
        }else{
            String lockPath = FileLock.acquire(ctx, lockDir, lockName);
            if (AppUtils.isEmpty(lockPath)){
                warn(ctx, "The lock " + lockName + " is held.");
            }else{
                ctx.setOutput("lockfile", lockPath);
            }
        }
        ctx.pushItem();
    }
}
