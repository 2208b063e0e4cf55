package PelvaLix;

/**
 * Base of the XML tree nodes.
 */
public abstract class NodeBase implements Cloneable
{
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }
}
