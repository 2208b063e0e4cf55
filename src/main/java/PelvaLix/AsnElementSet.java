package PelvaLix;

/**
 * A SET OF element (a ListElementBase).
 */
class AsnElementSet extends ListElementBase
{
}
