package PelvaLix;

/**
 * Base of the objects that can be cloned (a shallow copy through Object.clone).
 */
public class CloneableObject implements Cloneable
{
}
