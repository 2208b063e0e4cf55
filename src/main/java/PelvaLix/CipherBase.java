package PelvaLix;

/**
 * Block cipher engine: the subclass's block hook transforms block in place; mode tells the engine
 * its chaining (1 CBC, 2 ECB, 3 OFB, 4 CFB).
 */
abstract class CipherBase implements CipherEngine
{
	/**
	 * The block the hook transforms.
	 */
	protected byte[] block;

	/**
	 * Chaining mode.
	 */
	protected int mode;

	/**
	 * Set by the engines once their key is loaded.
	 */
	protected boolean initialized, keyLoaded, keyed;

	CipherBase(byte[] iv, int blockBytes, int ivBytes, int mode, int padding)
	{
		block = new byte[blockBytes];
		this.mode = mode;
	}

	/**
	 * The block hook: transforms block in place. It hands on to process(), so an engine overrides
	 * either.
	 */
	protected void processBlock() throws Exception
	{
		process();
	}

	protected void process() throws Exception
	{
	}
}
