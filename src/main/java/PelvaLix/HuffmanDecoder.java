package PelvaLix;

/**
 * A canonical Huffman code (deflate) built from the code length of each symbol; length 0 leaves a
 * symbol out.
 */
class HuffmanDecoder
{
	private static final int MAX_BITS = 15;

	/**
	 * Number of codes of each length, and the symbols in code order.
	 */
	private int[] counts = new int[MAX_BITS + 1];
	private int[] symbols;

	HuffmanDecoder(byte[] lengths)
	{
		symbols = new int[lengths.length];
		for (byte length : lengths)
			counts[length]++;
		counts[0] = 0;
		int[] offsets = new int[MAX_BITS + 2];
		for (int len = 1; len <= MAX_BITS; len++)
			offsets[len + 1] = offsets[len] + counts[len];
		for (int symbol = 0; symbol < lengths.length; symbol++)
		{
			if (lengths[symbol] != 0)
				symbols[offsets[lengths[symbol]]++] = symbol;
		}
	}

	/**
	 * Decodes the next symbol; -1 when its bits are not all there yet (nothing is consumed then).
	 */
	int decodeSymbol(InputSource input)
	{
		int code = 0, first = 0, index = 0;
		for (int len = 1; len <= MAX_BITS; len++)
		{
			int bits = input.peekBits(len);
			if (bits == -1)
				return -1;
			// Huffman codes are packed from their most significant bit.
			code |= bits >>> (len - 1) & 1;
			if (code - first < counts[len])
			{
				input.skipBits(len);
				return symbols[index + code - first];
			}
			index += counts[len];
			first = (first + counts[len]) << 1;
			code <<= 1;
		}
		throw new AS2Exception(101, "Error in file header");
	}
}
