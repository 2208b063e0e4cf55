package PelvaLix;

/**
 * Reads SSH wire format: uint32 numbers (big-endian) and strings or byte blocks, each after its
 * uint32 length.
 */
class DataReader
{
	private byte[] data;
	private int pos = 0;

	DataReader(byte[] data)
	{
		this.data = data;
	}

	int readNumber()
	{
		byte[] b = readBytes(4);
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
	}

	byte[] readBytes(int count)
	{
		if (count < 0 || count > data.length - pos)
			throw new AS2Exception(447, "No more data.");
		byte[] b = StringBytes.copyRange(data, pos, count);
		pos += count;
		return b;
	}

	/**
	 * A byte block after its length.
	 */
	byte[] readBytes()
	{
		return readBytes(readNumber());
	}

	/**
	 * A string after its length, one char per byte.
	 */
	String readString()
	{
		return StringBytes.toText(readBytes());
	}
}
