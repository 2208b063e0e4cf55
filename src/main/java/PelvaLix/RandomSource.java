package PelvaLix;

/**
 * A source of random bytes.
 */
abstract class RandomSource
{
}
