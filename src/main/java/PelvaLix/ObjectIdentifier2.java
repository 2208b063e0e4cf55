package PelvaLix;

/**
 * An OBJECT IDENTIFIER (ObjectIdentifier).
 */
class ObjectIdentifier2 extends ObjectIdentifier
{
}
