package PelvaLix;

/**
 * A deflater (java.util.zip) that can flush: after startFlush, deflate syncs the output
 * (SYNC_FLUSH) until a call leaves room in the buffer, which is when flushed() turns true; drain
 * then takes what is left and ends the flush.
 */
class Deflater extends java.util.zip.Deflater
{
	private boolean flushing = false;
	private boolean flushed = false;

	void startFlush()
	{
		flushing = true;
		flushed = false;
	}

	boolean flushed()
	{
		return flushed;
	}

	@Override
	public int deflate(byte[] output, int offset, int length)
	{
		if (!flushing)
			return super.deflate(output, offset, length);
		int n = deflate(output, offset, length, SYNC_FLUSH);
		flushed = n < length;
		return n;
	}

	int drain(byte[] output, int offset, int length)
	{
		int n = deflate(output, offset, length, SYNC_FLUSH);
		flushing = flushed = false;
		return n;
	}
}
