/*
 * Declares writing a long into a region of a byte array and reading one back, each given an offset
 * and a length.
 */
package PelvaLix;

abstract class BitAccessor
{
	public abstract void putBits( long value, byte[] data, int offset, int length );

	public abstract long getBits( byte[] data, int offset, int length );
}
