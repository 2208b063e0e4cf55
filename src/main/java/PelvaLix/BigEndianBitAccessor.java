/*
 * A BitAccessor whose bit reads and writes pass straight to StringBytes, with the same arguments
 * and result.
 */
package PelvaLix;

/**
 * Delegates both operations unchanged to StringBytes.
 */
class BigEndianBitAccessor extends BitAccessor
{
	@Override
	public void putBits(long value, byte [] data, int offset, int size)
	{
		StringBytes.putBits(value, data, offset, size);
	}

	@Override
	public long getBits(byte [] data,  int offset, int size)	
	{
		return StringBytes.getBits(data, offset, size);
	}
}
