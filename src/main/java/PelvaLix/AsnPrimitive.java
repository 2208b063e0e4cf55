package PelvaLix;

/**
 * A primitive INTEGER element (a FixedTagElement), such as a version number.
 */
class AsnPrimitive extends FixedTagElement
{
}
