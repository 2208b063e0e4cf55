package PelvaLix;

/**
 * Implementations receive numeric status codes, and results that carry text and bytes.
 */
public interface CallbackHandler
{
    /**
     * Report a status code.
     * 
     * @param status Current status.
     */
    public void onStatus(int status);

    /**
     * Report a result with its text and data.
     * 
     * @param result
     * @param text
     * @param file
     */
    public void onResult(int result, String text, byte[] file);
};
