package PelvaLix;

/**
 * Interface for a simple listener that receives progress updates.
 */
public interface ProgressListener2 {
	/**
	 * Provides a progress update.
	 * 
	 * @param percentComplete
	 *            Progress value.
	 */
	public void onProgress(int percentComplete);
}
