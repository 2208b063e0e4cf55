/*
 * Computes SHA-384 on the SHA-512 machinery from Sha512Base; only digestLength and the starting
 * state differ.
 */
package PelvaLix;

/*
	SHA-384 is SHA-512 with a different IV and truncated.
*/

public class Sha384 extends Sha512Base
{
	public Sha384()
	{
		digestLength = 384;
		
		try
		{
			reset();		
		}
		catch(Exception ex) {}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha384 copy = new Sha384();
		copyTo(copy);
		
		return copy;
	}
	
	@Override
	public void reset() throws DigestSetupException
	{
		// Runs first so the eight words below replace the starting state the base sets.
		super.reset();
        
		// Different initialization vector for SHA-384.
		state[0] = 0xcbbb9d5dc1059ed8L;
		state[1] = 0x629a292a367cd507L;
		state[2] = 0x9159015a3070dd17L;
		state[3] = 0x152fecd8f70e5939L;
		state[4] = 0x67332667ffc00b31L;
		state[5] = 0x8eb44a8768581511L;
		state[6] = 0xdb0c2e0d64f98fa7L;
		state[7] = 0x47b5481dbefa4fa4L;
	}	
}
