package PelvaLix;

/**
 * Resolves the %Variable% tokens of a log path: appends the value of the named variable to the
 * buffer and returns true, or returns false for a name it does not know.
 */
public interface LogVariableResolver
{
   boolean appendVariable(StringBuffer buffer, String variable);
}
