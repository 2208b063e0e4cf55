/*
 * Declares a concrete AsnElement subclass that adds no members.
 */
package PelvaLix;

class GenericAsnElement extends AsnElement {
}
