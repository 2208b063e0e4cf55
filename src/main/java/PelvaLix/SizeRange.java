package PelvaLix;

/**
 * A range of sizes in bits: min to max in steps of step (step 0 for the single size min).
 */
class SizeRange
{
	int min, max, step;

	SizeRange(int min, int max, int step)
	{
		this.min = min;
		this.max = max;
		this.step = step;
	}

	/**
	 * Throws unless bits is one of the sizes of the ranges.
	 */
	static void check(SizeRange[] ranges, int bits) throws DigestException
	{
		for (SizeRange r : ranges)
		{
			if (bits >= r.min && bits <= r.max && (r.step == 0 ? bits == r.min : (bits - r.min) % r.step == 0))
				return;
		}
		throw new DigestException("Invalid key size: " + bits + " bits.");
	}
}
