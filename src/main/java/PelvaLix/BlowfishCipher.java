package PelvaLix;

/**
 * Class that implements the <i>Blowfish </i> encryption alg.
 */
class BlowfishCipher extends CipherBase {
	/**
	 * P array.
	 */
	private int[] pArray = new int[18];

	/**
	 * One of the four S-box arrays.
	 */
	private int[] s0 = new int[256];

	/**
	 * One of the four S-box arrays.
	 */
	private int[] s1 = new int[256];

	/**
	 * One of the four S-box arrays.
	 */
	private int[] s2 = new int[256];

	/**
	 * One of the four S-box arrays.
	 */
	private int[] s3 = new int[256];

	/**
	 * Creates a parameterized Blowfish engine instance.
	 * 
	 * @param key
	 *            Key for cipher.
	 * @param iv
	 *            Initialization vector.
	 * @param mode
	 *            Mode value passed to the base cipher.
	 * @param padding
	 *            Padding value passed to the base cipher.
	 */
	BlowfishCipher(byte[] key, byte[] iv, int mode, int padding) {
		super(iv, 8, 8, mode, padding);

		// Blowfish works on a 64-bit block, like DES3.
		BlowfishUtil.expandKey(key, pArray, s0, s1, s2, s3);

		// The key is expanded once, here, so the engine is marked ready without a separate keying
		// step.
		initialized = true;
		keyed = true;
	}

	/**
	 * Performs a blowfish transform of the current block.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void process() throws Exception {
		// Only modes 4 and 3 run the forward Blowfish transform; every other mode runs the
		// inverse.
		if (mode == 4 || mode == 0x3) {
			BlowfishUtil.encryptBlock(block, pArray, s0, s1, s2, s3);
		} else {
			BlowfishUtil.decryptBlock(block, pArray, s0, s1, s2, s3);
		}
	}
}
