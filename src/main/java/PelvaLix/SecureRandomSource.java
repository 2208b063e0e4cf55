/*
 * Fills caller-supplied byte arrays with random bytes from one SecureRandom created at
 * construction.
 */
package PelvaLix;

import java.security.SecureRandom;

public class SecureRandomSource extends RandomSource
{
    private SecureRandom random = null;
	
	public SecureRandomSource() 
	{
	    random = new SecureRandom();
	}
    
	public void fillBytes(byte[] b) {
	    random.nextBytes(b);		
	}
}
