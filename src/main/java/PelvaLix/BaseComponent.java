package PelvaLix;

/**
 * Base of the profile store: a component (ComponentBase) with the flags its owner sets while it
 * builds it.
 */
public class BaseComponent extends ComponentBase
{
   /** Set by the owner while it sets the component up. */
   public boolean initializing = false;

   public BaseComponent(Object key)
   {
      super(key);
   }

   public void setGuiAvailable(boolean available)
   {
   }
}
