package PelvaLix;

/**
 * Deflate input read back least significant bit first. A read that the input cannot satisfy yet
 * returns -1 and consumes nothing.
 */
class InputSource
{
	private byte[] data = new byte[0];
	private int pos = 0;
	private int bitBuffer = 0;
	private int bitCount = 0;

	/**
	 * The next count bits (at most 24), without consuming them; -1 when they are not there yet.
	 */
	int peekBits(int count)
	{
		while (bitCount < count)
		{
			if (pos >= data.length)
				return -1;
			bitBuffer |= (data[pos++] & 0xff) << bitCount;
			bitCount += 8;
		}
		return bitBuffer & ((1 << count) - 1);
	}

	/**
	 * Drops count bits that peekBits has shown.
	 */
	void skipBits(int count)
	{
		bitBuffer >>>= count;
		bitCount -= count;
	}

	/**
	 * Reads count bits; -1 when they are not there yet.
	 */
	int readBits(int count)
	{
		int bits = peekBits(count);
		if (bits != -1)
			skipBits(count);
		return bits;
	}

	/**
	 * Reads a field of a block header (the same bit order as readBits).
	 */
	int readHeaderBits(int count)
	{
		return readBits(count);
	}

	/**
	 * The whole bytes available to read.
	 */
	int available()
	{
		return bitCount / 8 + data.length - pos;
	}

	/**
	 * Reads up to length bytes from the next byte boundary (stored data); returns the count read.
	 */
	int read(byte[] output, int offset, int length)
	{
		skipBits(bitCount % 8);
		int count = 0;
		for (; count < length && bitCount > 0; count++)
			output[offset + count] = (byte) readBits(8);
		int n = Math.min(length - count, data.length - pos);
		System.arraycopy(data, pos, output, offset + count, n);
		pos += n;
		return count + n;
	}
}
