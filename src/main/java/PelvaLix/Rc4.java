package PelvaLix;

/**
 * Implements the RC4 stream cipher.
 */
public class Rc4 extends StreamCipher {
	/**
	 * Key schedule generation.
	 */
	static int[] rc4KeySchedule(byte[] key) {
		int[] state = new int[256];

		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}

		int temp;
		int c = 0;

		for (int w = 0; w < 256; ++w) {
			// An empty key throws ArithmeticException here. A negative key byte still gives the
			// right index because the sum is masked to 0..255.
			c = (c + state[w] + key[w % key.length]) & 0xff;

			temp = state[w];
			state[w] = state[c];
			state[c] = temp;
		}

		return state;
	}

	/**
	 * Transforms a block of data in place.
	 * 
	 * @param data
	 *            Input and output.
	 * @param key
	 *            Keystream state.
	 * @param outIndex
	 *            Post-transform indexes.
	 */
	static void rc4Transform(byte[] data, int[] key, int[] outIndex) {
		// outIndex carries both indexes between calls, and key is changed in place, so consecutive
		// calls continue one keystream.
		int c = outIndex[0];
		int d = outIndex[1];
		int a;
		int a_temp;

		for (int w = 0; w < data.length; ++w) {
			c += 1;
			c = (c & 255);
			a = key[c];
			d = (d + a);
			d = (d & 255);
			a_temp = key[d];
			key[d] = a;
			key[c] = a_temp;

			// + binds tighter than &, so the index is (a + a_temp) & 255.
			data[w] = (byte) (data[w] ^ key[(a + a_temp & 255)]);
			data[w] = (byte) (data[w] & 255);
		}

		outIndex[0] = c;
		outIndex[1] = d;
	}

	/**
	 * Encrypts or un-encrypts data.
	 */
	static void rc4Crypt(byte[] data, int[] key, int[] outIndex) {
		rc4Transform(data, key, outIndex);
	}
}
