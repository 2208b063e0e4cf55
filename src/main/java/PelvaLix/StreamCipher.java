package PelvaLix;

/**
 * Base of the stream ciphers, which work byte by byte without blocks.
 */
class StreamCipher
{
}
