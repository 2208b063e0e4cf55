package PelvaLix;

/**
 * Events of the profile store and of the XML reader under it.
 */
public interface ProfileEvents
{
   /**
    * An error, with its code and text.
    */
   void onError(int code, String description);
}
