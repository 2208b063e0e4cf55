package PelvaLix;

/**
 * The SHA-256 core of the variants (SHA256Digest): a variant sets its initial state in reset and its
 * length in digestLength (bits), to which the hash is cut.
 */
class Sha256Base extends SHA256Digest
{
	@Override
	protected byte[] getDigest()
	{
		hashSizeBits = digestLength;
		return super.getDigest();
	}
}
