package PelvaLix;

/**
 * Base of AbstractNode; it declares no members.
 */
abstract class BaseEntity
{
}
