package PelvaLix;

/**
 * Error of a digest or cipher at work; a DigestSetupException, so methods that declare the setup
 * error also cover it.
 */
public class DigestException extends DigestSetupException
{
	public DigestException(String message)
	{
		super(message);
	}
}
