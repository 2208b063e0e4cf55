package PelvaLix;

/**
 * An engine that the processing stages (MimeProcessor, MimeOutputStream) can report to:
 * a HeaderListener, which is a MessageSink that also receives header pairs.
 */
public interface StatusReporter extends HeaderListener
{
}
