/*
 * Drives the task-file and lock operations by their class names through RSBContext.run, much as an
 * app would. Each test builds one input item from "name=value" strings and reads results back from
 * the output items the operation emits, in emitted order. Warnings come back as an app:warning
 * attribute on an output item rather than as exceptions, so the tests check that attribute.
 */
package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The app task file and the named lock, through the operations the app wrappers hand on to.
 */
public class AppTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each input is split at its first '=', so "param:lockdir=/t/locks" sets attribute
     * "param:lockdir" and any later '=' stays in the value; output items are collected through
     * items::add.
     */
    private static List<RSBItem> run(String operation, String... inputs) throws RSBException {
        RSBItem in = new RSBItem();
        for (String s : inputs) {
            in.setAttr(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        List<RSBItem> items = new ArrayList<>();
        RSBContext.run(operation, in, items::add, null);
        return items;
    }

    /**
     * Takes the first output item, so GetTaskOperation must emit one item even for a task it
     * cannot find (it then carries the warning).
     */
    private RSBItem get(String file, String task) throws RSBException {
        return run("PelvaLix.GetTaskOperation", "filename=" + file, "xmlroot=Tasks", "taskname=" + task).get(0);
    }

    /** A due task runs its script (a lock) with its param inputs and is stamped; a task not due is left alone. */
    @Test
    public void setGetAndRunDueTasks() throws Exception {
        String file = new File(tmp.getRoot(), "tasks.xml").getPath();
        String locks = new File(tmp.getRoot(), "locks").getPath();
        // The lock name goes in as "param:LockName" but is read back at the check below as
        // "param:lockname", so the test expects param names to come back in lower case.
        run("PelvaLix.SetTaskOperation", "filename=" + file, "xmlroot=Tasks", "taskname=nightly",
                "script=PelvaLix.LockOperation", "runinterval=01:00:00", "param:lockdir=" + locks, "param:LockName=nightly");
        run("PelvaLix.SetTaskOperation", "filename=" + file, "xmlroot=Tasks", "taskname=weekly",
                "script=PelvaLix.LockOperation", "runinterval=7", "param:lockdir=" + locks, "param:lockname=weekly");
        // Stamps nightly's last run in the past so that its one-hour interval has elapsed when
        // RunTasksOperation runs below.
        SetTaskOperation.writeTask(new RSBContext(null, null, null), file, "Tasks", "nightly", null, null, "2020-01-01T00:00:00", null);

        RSBItem nightly = get(file, "nightly");
        assertEquals("PelvaLix.LockOperation", nightly.getAttr("app:script"));
        assertEquals("01:00:00", nightly.getAttr("app:runinterval"));
        assertEquals("2020-01-01T00:00:00", nightly.getAttr("app:lastrun"));
        assertEquals("nightly", nightly.getAttr("param:lockname"));
        // A bare "7" for the interval is expected back as "7.00:00:00", a day count in
        // days.hh:mm:ss form.
        assertEquals("7.00:00:00", get(file, "weekly").getAttr("app:runinterval"));

        // Only nightly is expected to run: one output item, its lock file created by the
        // LockOperation script, and no lock for weekly.
        List<RSBItem> ran = run("PelvaLix.RunTasksOperation", "filename=" + file, "xmlroot=Tasks");
        assertEquals(1, ran.size());
        assertEquals("nightly", ran.get(0).getAttr("app:taskname"));
        assertTrue(new File(locks, "nightly.lock").exists());
        assertFalse(new File(locks, "weekly.lock").exists());
        // Running a task replaces its lastrun stamp, which is what stops the next pass from
        // running it again.
        assertNotEquals("2020-01-01T00:00:00", get(file, "nightly").getAttr("app:lastrun"));

        // A second pass straight after finds nightly stamped within the hour, so nothing runs.
        assertEquals(0, run("PelvaLix.RunTasksOperation", "filename=" + file, "xmlroot=Tasks").size());
    }

    @Test
    public void missingFileNameOrTaskIsAWarning() throws Exception {
        assertEquals("The file name must be set.", run("PelvaLix.SetTaskOperation", "taskname=x").get(0).getAttr("app:warning"));
        // A file that does not exist is reported as the task not being found, with no task fields
        // set.
        RSBItem item = get(new File(tmp.getRoot(), "none.xml").getPath(), "x");
        assertEquals("The task x was not found.", item.getAttr("app:warning"));
        assertNull(item.getAttr("app:script"));
    }

    @Test
    public void lockIsRefusedWhileHeldAndTakenAfterRelease() throws Exception {
        String locks = tmp.getRoot().getPath();
        // Taking a lock creates its file and returns the file's path in app:lockfile.
        String lockFile = run("PelvaLix.LockOperation", "lockdir=" + locks, "lockname=job").get(0).getAttr("app:lockfile");
        assertTrue(new File(lockFile).exists());

        // While that file exists, the same lock name is refused with a warning and no lock file
        // path.
        RSBItem refused = run("PelvaLix.LockOperation", "lockdir=" + locks, "lockname=job").get(0);
        assertNull(refused.getAttr("app:lockfile"));
        assertEquals("The lock job is held.", refused.getAttr("app:warning"));

        // Passing only lockfile releases the lock by deleting the file; the next take gives the
        // same path again.
        run("PelvaLix.LockOperation", "lockfile=" + lockFile);
        assertFalse(new File(lockFile).exists());
        assertEquals(lockFile, run("PelvaLix.LockOperation", "lockdir=" + locks, "lockname=job").get(0).getAttr("app:lockfile"));
    }
}
