package PelvaLix;

/**
 * The key sizes of a cipher, in bits (a SizeRange).
 */
class KeySizeRange extends SizeRange
{
	KeySizeRange(int min, int max, int step)
	{
		super(min, max, step);
	}
}
