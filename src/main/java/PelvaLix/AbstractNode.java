/*
 * Declares an abstract BaseEntity subtype that adds no members.
 */
package PelvaLix;

public abstract class AbstractNode extends BaseEntity {
}
