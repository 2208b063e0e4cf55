package PelvaLix;

/**
 * A source of random bytes.
 */
abstract class RandomSource
{
	/**
	 * Fills the whole array with random bytes.
	 */
	public abstract void fillBytes(byte[] b);
}
