package PelvaLix;

/**
 * The local partner of a test connection, read instead of a partner feed.
 */
public interface ConnectorParams {
    String getName();

    String getDisplayName();

    boolean useDisplayName();

    /** The profile data directory, holding the self profile and one folder per partner. */
    String getDirectory();

    String getOutgoingDir();

    String getWorkDir();
}
