package PelvaLix;

/**
 * Named value parsing node. Associates a value with a named node.
 */
class NamedValue
{
    /**
     * The attribute name.
     */
    String name = "";

    /**
     * The attribute's value.
     */
    String value = "";

    /**
     * The associated content type.
     */
    ContentType parent = null;
}
