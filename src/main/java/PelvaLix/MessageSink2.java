package PelvaLix;

/**
 * Receives a server certificate to accept (handled[0]) and log lines.
 */
interface MessageSink2
{
}
