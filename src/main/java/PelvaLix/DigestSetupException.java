package PelvaLix;

/**
 * Error setting up or running a hash or cipher (an unknown algorithm, a bad key size).
 */
public class DigestSetupException extends AS2Exception
{
	public DigestSetupException(String message)
	{
		super(0, message);
	}

	public DigestSetupException(Throwable inner)
	{
		super(inner);
	}
}
