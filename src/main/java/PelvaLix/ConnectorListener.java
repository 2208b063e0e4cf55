package PelvaLix;

/**
 * Events a Connector hands on to the operation that created it.
 */
public interface ConnectorListener
{
   /**
    * An error of the profile store.
    */
   void fireError(int code, String message);

   /**
    * A partner found while all partners are loaded (Connector.loadAllPartners).
    */
   void firePartner(String partner, String url);

   /**
    * The directory of a partner that is about to be opened; the listener may replace dirs[0].
    */
   void firePartnerDirectory(String partner, String[] dirs);

   /**
    * One value of the open profile (Connector.notifyListener).
    */
   void fireProperty(String name, String value);
}
