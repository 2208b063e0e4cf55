package PelvaLix;

import java.math.BigInteger;

/**
 * The numbers of an RSA key.
 */
class RsaKey
{
	BigInteger modulus, publicExponent, privateExponent, crtCoefficient, primeP, primeQ;

	/**
	 * The password of the key. The numbers are read unencrypted, so it is not used.
	 */
	void applyPassword(String password)
	{
	}
}
