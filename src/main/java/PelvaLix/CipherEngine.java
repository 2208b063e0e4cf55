package PelvaLix;

/**
 * A cipher transform made by a cipher description.
 */
interface CipherEngine
{
}
