package PelvaLix;

/**
 * The key stream of traditional PKWARE zip encryption: three keys; next() gives the byte to XOR
 * with, feed() moves the keys on with the plain byte.
 */
class KeyStream
{
	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			CRC_TABLE[n] = c;
		}
	}

	private int key0 = 0x12345678, key1 = 0x23456789, key2 = 0x34567890;

	byte next()
	{
		int temp = key2 | 2;
		return (byte) ((temp * (temp ^ 1)) >>> 8);
	}

	void feed(byte b)
	{
		key0 = crc32(key0, b);
		key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
		key2 = crc32(key2, (byte) (key1 >>> 24));
	}

	private static int crc32(int crc, byte b)
	{
		return CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
	}
}
