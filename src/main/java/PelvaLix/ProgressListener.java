package PelvaLix;

// ProgressListener is a listener interface for receiving
// progress notifications.

public interface ProgressListener {
    /**
     * Implementations receive a total count with each progress notification.
     */
    public void onProgress(int totalCount);
}
