package PelvaLix;

/**
 * Receives a server certificate to accept (handled[0]) and log lines.
 */
interface MessageSink2
{
	void matches(byte[] data, String type, String name, String address, boolean[] handled);

	void appendLine(String line);
}
