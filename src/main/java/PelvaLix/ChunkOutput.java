package PelvaLix;

/**
 * One encoded piece made by BerElement.toBytes: the bytes, and the offset at which an indefinite
 * length is still open in them (0 when none).
 */
class ChunkOutput
{
	byte[] bytes = new byte[0];
	int indefiniteOffset = 0;
}
