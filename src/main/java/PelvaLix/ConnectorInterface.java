package PelvaLix;

/**
 * What the profile store calls on its owner (the Connector): the same events as a ConnectorListener.
 */
public interface ConnectorInterface extends ConnectorListener
{
}
