package PelvaLix;

/**
 * The local configuration of a test connection, read instead of the self and partner feeds.
 */
public interface ConnectionConfig extends ConnectorParams {
    boolean hasOrganization();

    String getOrganization();

    String getEmail();

    boolean useSsl();

    boolean isReliable();
}
