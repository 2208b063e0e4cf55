package PelvaLix;

/**
 * A SignerInfo SEQUENCE, kept as encoded.
 */
class SignerInfo extends AsnElement
{
	SignerInfo()
	{
		tag = 0x30;
	}
}
