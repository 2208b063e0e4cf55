package PelvaLix;

/**
 * A required argument was null; the message is the argument's name.
 */
public class NullArgumentException extends IllegalArgumentException
{
	public NullArgumentException(String name)
	{
		super(name);
	}
}
