package PelvaLix;

/**
 * Base of the XML attributes.
 */
public abstract class AttributeBase implements Cloneable
{
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }
}
