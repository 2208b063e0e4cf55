package PelvaLix;

/*
	Implement the FIPS SHA-1 standard.
*/

public class Sha1 extends DigestBase implements Cloneable
{
	public Sha1()
	{	
		digestLength = 160;
		
		try
		{
			reset();	
		}
		catch(Exception ex) {}	
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha1 sd = new Sha1();
		
		// Copies all 20 state slots, although only the first five are used.
		for (int i = 0; i < 20; ++i)
			sd.state[i] = this.state[i];

		sd.bufferPos = this.bufferPos;
		for (int i = 0; i < buffer.length; ++i)
			sd.buffer[i] = this.buffer[i];
		
		sd.countHigh = this.countHigh;
		sd.countLow = this.countLow;
		sd.padded = this.padded;
		sd.overflowed = this.overflowed;
		
		for (int i = 0; i < schedule.length; ++i)
			sd.schedule[i] = this.schedule[i];
		
		return sd;
	}
	
	@Override
	public void reset() throws DigestException
	{
		countLow = 0;
		countHigh = 0;
		bufferPos = 0;
		
		// Initialize the state.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
		
		padded = false;
		overflowed = false;
	}
	

	@Override
	protected byte [] digest()
	{
		// Pads only once. After that, repeated calls re-emit the same state.
		if (!padded)
		{
			// Pad the buffer and process it.
			padMessage();
			
			// We don't push back sensitive data, but let's be extra cautious and
			// clear out the buffer.
			for (int i = 0; i < 64; ++i)
				buffer[i] = 0;

			// Ensure that any extra call to digest() won't drift the state.
			countLow = 0;
			countHigh = 0;
			padded = true;
		}
		
		// Write the result as a big-endian 160-bit integer.
		digest = new byte[20];
		
		for (int i = 0; i < 20; ++i)
		{
			// i >>> 2 picks the word and the shift takes its bytes from high to low. For example,
			// i = 5 gives state[1] >>> 16.
			digest[i] =
				(byte) (state[i >>> 2] >>> (8 * (3 - (i & 0x3))));
		}
		
		return digest;
	}
	

	@Override
	protected void update(byte [] input, int offset, int length)
	{
		// A null input throws. A zero length returns without any change.
		if(input == null)
		{
			throw new NullArgumentException("data");
		}
		
		while(length > 0 && !overflowed)
		{
			--length;
			
			buffer[bufferPos++] = input[offset++];
			
			// The message length is kept in bits as a 64-bit value split across two ints. countLow
			// wraps to 0 after 2^29 bytes and carries into countHigh.
			countLow += 8;			
			if(countLow == 0)
			{
				++countHigh;
				
				// After a carry out of countHigh, overflowed stops all further input from being
				// processed.
				if(countHigh == 0)
				{
					// This should never really happen.
					overflowed = true;
				}
			}
			
			if(bufferPos == 64)
			{
				compressBlock();
			}
		}
	}
	

	private void compressBlock()
	{        
		// Process the block.

		// Hash the buffer a 32-bits word at a time, using schedule
		// as an intermediate buffer.
		for(int i = 0; i < 16; ++i)
		{
			// Read a big-endian word from the buffer.
			schedule[i] = (buffer[i * 4] << 24) & ~0xFFFFFF;
			schedule[i] |= (buffer[i * 4 + 1] << 16) & 0xFF0000;
			schedule[i] |= (buffer[i * 4 + 2] << 8) & 0xFF00;
			schedule[i] |= buffer[i * 4 + 3] & 0xFF;
		}

		// Mix each 16-word block of data into 80 words.
		for(int i = 16; i < 80; ++i)
		{
			// Mix up and rotate.
			int x1 = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16];
			schedule[i] = (x1 << 1) | (x1 >>> 31);
		}

		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		int e = state[4];

		// Update the state.
		for(int i = 0; i < 20; ++i)
		{
			// Each round rotates a left by 5 and b left by 30. Only the mixing function and the
			// constant change across the four 20-round groups.
			int temp = (a << 5) | (a >>> 27);
			temp += (b & c) | (~b & d);
			temp += e + schedule[i] + ROUND_CONSTANTS[0];

			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}

		for (int i = 20; i < 40; ++i)
		{
			int temp = (a << 5) | (a >>> 27);
			temp += b ^ c ^ d;
			temp += e + schedule[i] + ROUND_CONSTANTS[1];

			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}

		for (int i = 40; i < 60; ++i)
		{
			int temp = (a << 5) | (a >>> 27);
			temp += (b & c) | (b & d) | (c & d);
			temp += e + schedule[i] + ROUND_CONSTANTS[2];

			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}

		for (int i = 60; i < 80; ++i)
		{
			int temp = (a << 5) | (a >>> 27);
			temp += b ^ c ^ d;
			temp += e + schedule[i] + ROUND_CONSTANTS[3];

			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}

		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;

		// Reset the buffer.
		bufferPos = 0;
	}
	
	private void padMessage()
	{
		// Above 55 there is no room for the 0x80 byte plus the 8-byte length (56 + 8 = 64), so an
		// extra block is needed. For example, at 60: 0x80 goes at 60, zeros fill 61 to 63, that
		// block is compressed, and zeros then fill 0 to 55.
		if (bufferPos > 55)
		{
			// Pad what's left first...
			buffer[bufferPos++] = (byte) 0x80;
			while(bufferPos < 64)
			{
				buffer[bufferPos++] = 0;
			}
			
			// ...then compute the block, then clear the next block...
			compressBlock();
			while(bufferPos < 56)
			{
				buffer[bufferPos++] = 0;
			}
		}
		else
		{
			buffer[bufferPos++] = (byte) 0x80;
			while(bufferPos < 56)
			{
				buffer[bufferPos++] = 0;
			}
		}

		// Store the number of bits, big-endian, in the last two words.
		buffer[56] = (byte) (countHigh >>> 24);
		buffer[57] = (byte) (countHigh >>> 16);
		buffer[58] = (byte) (countHigh >>> 8);
		buffer[59] = (byte) countHigh;
		buffer[60] = (byte) (countLow >>> 24);
		buffer[61] = (byte) (countLow >>> 16);
		buffer[62] = (byte) (countLow >>> 8);
		buffer[63] = (byte) countLow;

		compressBlock();
	}
	
	private int [] state = new int[20];
	private int bufferPos = 0;
	private byte [] buffer = new byte[64];
	private int countHigh = 0;
	private int countLow = 0;
	private boolean padded = false;
	private boolean overflowed = false;
	private int [] schedule = new int[80];
	private final static int [] ROUND_CONSTANTS = {
		0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6 };
}
