// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

/** The host's log: here, lines on standard error. */
public class RSBLogService {
    public void log(String level, String message) {
        System.err.println("[" + level + "] " + message);
    }

    public void logError(String message) {
        log("error", message);
    }

    public void logError(Exception ex) {
        log("error", String.valueOf(ex));
    }
}
