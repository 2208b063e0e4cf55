package PelvaLix;

/**
 * Version number element.
 */
class VersionElement extends AsnPrimitive {
}
