/*
 * Wrappers around Object.notifyAll and a timed Object.wait. Callers must hold the lock's monitor,
 * or both throw IllegalMonitorStateException.
 */
package belvomex.as2ops;

class ThreadUtil {

    public static void notifyAllWaiters(final Object lock) {
        lock.notifyAll();
    }

    public static void waitForMillis(
            final Object lock,
            final int millis) {
        // An interrupt ends the wait early and is swallowed, which leaves the thread's interrupt
        // flag cleared.
        try {
            lock.wait(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
