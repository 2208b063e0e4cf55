package PelvaLix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Block cipher engine. The data goes through block one block at a time, chained by mode (1 CBC,
 * 2 ECB, 3 OFB, 4 CFB), and the subclass's block hook transforms block in place. Padding 2 is
 * PKCS#7; with any other padding the data must fill whole blocks. A decrypting engine sets
 * decrypting, which turns the chaining and the padding round; the hook picks the block direction.
 */
abstract class CipherBase implements CipherEngine
{
	/**
	 * The block the hook transforms.
	 */
	protected byte[] block;

	/**
	 * Chaining mode and padding.
	 */
	protected int mode, padding;

	/**
	 * Set by the engines once their key is loaded.
	 */
	protected boolean initialized, keyLoaded, keyed;

	/**
	 * True in the decrypting engines.
	 */
	protected boolean decrypting = false;

	/**
	 * The IV, then the last cipher block (CBC, CFB) or key stream block (OFB).
	 */
	private byte[] chain;

	/**
	 * Input kept for the next call.
	 */
	private byte[] pending = new byte[0];

	CipherBase(byte[] iv, int blockBytes, int ivBytes, int mode, int padding)
	{
		block = new byte[blockBytes];
		chain = new byte[blockBytes];
		if (iv != null)
			System.arraycopy(iv, 0, chain, 0, Math.min(Math.min(ivBytes, blockBytes), iv.length));
		this.mode = mode;
		this.padding = padding;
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

	public byte[] update(byte[] input, int offset, int length) throws DigestException
	{
		byte[] data = join(input, offset, length);
		int whole = data.length - data.length % block.length;
		// A decrypting engine keeps the last block until doFinal, as it may hold the padding.
		if (decrypting && padding == 2 && whole == data.length && whole > 0)
			whole -= block.length;
		pending = Arrays.copyOfRange(data, whole, data.length);
		return crypt(data, whole);
	}

	public byte[] doFinal(byte[] input, int offset, int length) throws DigestException
	{
		byte[] data = join(input, offset, length);
		pending = new byte[0];
		if (!decrypting && padding == 2)
		{
			int pad = block.length - data.length % block.length;
			data = Arrays.copyOf(data, data.length + pad);
			Arrays.fill(data, data.length - pad, data.length, (byte) pad);
		}
		if (data.length % block.length != 0)
			throw new DigestException("The data is not a whole number of blocks.");
		byte[] out = crypt(data, data.length);
		if (decrypting && padding == 2 && out.length > 0)
			out = Arrays.copyOf(out, out.length - (out[out.length - 1] & 0xff));
		return out;
	}

	private byte[] join(byte[] input, int offset, int length)
	{
		byte[] data = Arrays.copyOf(pending, pending.length + length);
		System.arraycopy(input, offset, data, pending.length, length);
		return data;
	}

	private byte[] crypt(byte[] data, int length) throws DigestException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			for (int offset = 0; offset < length; offset += block.length)
				cryptBlock(data, offset, out);
		}
		catch (DigestException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DigestException(e);
		}
		return out.toByteArray();
	}

	private void cryptBlock(byte[] in, int offset, ByteArrayOutputStream out) throws Exception
	{
		int n = block.length;
		switch (mode)
		{
		case 2: // ECB
			System.arraycopy(in, offset, block, 0, n);
			processBlock();
			out.write(block, 0, n);
			break;
		case 3: // OFB and CFB run the block cipher forward on the chain and XOR the data with it.
		case 4:
			System.arraycopy(chain, 0, block, 0, n);
			processBlock();
			for (int i = 0; i < n; i++)
			{
				byte c = (byte) (in[offset + i] ^ block[i]);
				chain[i] = mode == 3 ? block[i] : decrypting ? in[offset + i] : c;
				out.write(c);
			}
			break;
		default: // CBC
			if (decrypting)
			{
				System.arraycopy(in, offset, block, 0, n);
				processBlock();
				for (int i = 0; i < n; i++)
					out.write(block[i] ^ chain[i]);
				System.arraycopy(in, offset, chain, 0, n);
			}
			else
			{
				for (int i = 0; i < n; i++)
					block[i] = (byte) (in[offset + i] ^ chain[i]);
				processBlock();
				out.write(block, 0, n);
				System.arraycopy(block, 0, chain, 0, n);
			}
		}
	}
}
