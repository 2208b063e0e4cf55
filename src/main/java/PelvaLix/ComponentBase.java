package PelvaLix;

/**
 * Base of the engine components. It keeps the configuration key the component was created with,
 * a few shared constants, and the property plumbing: config("Name=Value") sets a property,
 * config("Name") reads it, and both are handed to configure(PropertyAccess).
 */
public class ComponentBase
{
   public static final byte[] EMPTY_DATA = new byte[0];
   public static final byte[] CRLF = { '\r', '\n' };

   /** The configuration key given to the constructor; passed on to the objects the component creates. */
   protected Object componentKey = null;

   /** Set by a subclass once its constructor has finished. */
   protected boolean configured = false;

   public ComponentBase(Object key)
   {
      componentKey = key;
   }

   /**
    * Sets a property ("Name=Value") or returns its value ("Name"). Names are matched ignoring case.
    * A set returns "", and so does an unknown name.
    */
   public String config(String setting) throws AS2Exception
   {
      return configure(new PropertyAccess(setting));
   }

   /**
    * Handles one property request. Subclasses handle their own names and pass the others on to
    * super.configure; a name nobody knows gives "".
    */
   protected String configure(PropertyAccess property) throws AS2Exception
   {
      return "";
   }

   /**
    * The length of a string, 0 for null.
    */
   protected int lengthOf(String text)
   {
      return text == null ? 0 : text.length();
   }
}
