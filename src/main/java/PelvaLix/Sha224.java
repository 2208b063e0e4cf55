package PelvaLix;

/*
	Implement the FIPS SHA-224 standard.
*/

public class Sha224 extends Sha256Base
{
	public Sha224()
	{
		digestLength = 224;
		
		try
		{
			reset();		
		}
		catch(Exception ex) {}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha224 copy = new Sha224();
		copyTo(copy);
		
		return copy;
	}
	
	@Override
	public void reset() throws DigestSetupException
	{
		super.reset();
        
		// The SHA-224 starting state, which differs from SHA-256's.
		state[0] = 0xc1059ed8;
		state[1] = 0x367cd507;
		state[2] = 0x3070dd17;
		state[3] = 0xf70e5939;
		state[4] = 0xffc00b31;
		state[5] = 0x68581511;
		state[6] = 0x64f98fa7;
		state[7] = 0xbefa4fa4;
	}
}
