package PelvaLix;

import java.beans.Beans;

/**
 * Connector is a wrapper to PartnerProfileStore.
 *
 */
public class Connector implements ConnectorListener
{
   private PartnerProfileStore engine = null;
   private ConnectorListener listener = null;

   /**
    * Constructs the Connector without a listener.
    */
   public Connector()
   {
      this(null);
   }

   /**
    * Constructs the Connector with listener. 
    * @param listener the event listener.
    */
   public Connector(ConnectorListener listener)
   {
      this.listener = listener;
      try
      {
    	  engine = new PartnerProfileStore(this, this);
    	  engine.initializing = true;
    	  engine.setGuiAvailable(Beans.isGuiAvailable());
    	  engine.setAsyncMdnUrl("");
    	  engine.setCreateDirs(true);
    	  engine.setDataDir("");
    	  engine.setEmail("");
    	  engine.setOptionCompress(false);
    	  engine.setOptionEncrypt(false);
    	  engine.setOptionSign(false);
    	  engine.setOrganization("");
    	  engine.setRequestMdn(false);
    	  engine.setRequestMdnSigned(true);
    	  engine.setRequestMdnSynchronous(true);
    	  engine.setRequireEncrypt(false);
    	  engine.setRequireSign(false);
    	  engine.setUrl("");
      }
	  catch (BerException ex)
	  {
		  
	  }
      engine.initializing = false;
   }

   /**
    * Returns the connector's data directory
    */
   public String getDataDir()
   {
      return engine.getDataDir();
   }
   
   /**
    * Sets the connector's data directory
    * @param dataDir the data directory
    */
   public void setDataDir(String dataDir)
   {
      try
	  {
    	  engine.setDataDir(dataDir);
	  }
	  catch (BerException ex)
	  {
		throw new ConnectorRuntimeException(ex);
	  }
   }
   
   /**
    * Returns the deleted path.
    */
   public String getDeletedPath()
   {
      return engine.getDeletedPath();
   }

   /**
    * Returns the incoming path.
    */
   public String getIncomingPath()
   {
      return engine.getIncomingPath();
   }

   /**
    * Returns the logs path.
    */
   public String getLogsPath()
   {
      return engine.getLogsPath();
   }
   
   /**
    * The location of the outgoing directory
    */
   public String getOutgoingPath()
   {
      return engine.getOutgoingPath();
   }

   /**
    * The location of the pending directory
    */

   public String getPendingPath()
   {
      return engine.getPendingPath();
   }

   /**
    * The location of the pending info directory
    */

   public String getPendingInfoPath()
   {
      return engine.getPendingInfoPath();
   }

   /**
    * The location of the sent directory
    */

   public String getSentPath()
   {
      return engine.getSentPath();
   }

   /**
    * Deletes the partner with the given name.
    * @param partner
    */
   
   public void deletePartner(String partner)
   {
      try
	  {
    	  engine.deletePartner(partner);
	  }
	  catch (BerException ex)
	  {
		throw new ConnectorRuntimeException(ex);
	  }
   }

   /**
    * Returns the selected property with name
    */
   public String getProperty(String name)
   {
      try
	  {
    	  return engine.getValue(name);
	  }
	  catch (BerException ex)
	  {
		throw new ConnectorRuntimeException(ex);
	  }
   }

   /**
    * Reloads all partners.
    */
   public void loadAllPartners()
   {
	   try
	   {
		   engine.loadAllPartners();
	   }
	   catch (BerException ex)
	   {
		   throw new ConnectorRuntimeException(ex);
	   }
   }

   /**
    * Delegates to the engine's notifyListener().
    */
   public void notifyListener()
   {
	   try
	   {
		   engine.notifyListener();
	   }
	   catch (BerException ex)
	   {
		   throw new ConnectorRuntimeException(ex);
	   }
   }

   /**
    * Opens the partner with the given name.
    * @param partner
    */
   public void openPartner(String partner)
   {
      try
	  {
    	  engine.openPartner(partner);
	  }
	  catch (BerException ex)
	  {
		throw new ConnectorRuntimeException(ex);
	  }
   }

   /**
    * Saves the partner with the given name.
    * @param partner
    */
   public void savePartner(String partner)
   {
      try
	  {
    	  engine.savePartner(partner);
	  }
	  catch (BerException ex)
	  {
		throw new ConnectorRuntimeException(ex);
	  }
   }
   
   /**
    * Sets the selected property name with value.
    * @param name
    * @param value
    */
   public void setProperty(String name, String value)
   {
      try
	  {
    	  engine.setValue(name, value);
	  }
	  catch (BerException ex)
	  {
		throw new ConnectorRuntimeException(ex);
	  }
   }

   /**
    * Notify the error event to the listener.
    * @param code error code
    * @param message friendly message
    */
   public void fireError(int code, String message) 
   { 
      if (listener != null) listener.fireError(code, message);
   }
   
   /**
    * Notify the partner event to the listener.
    * @param partner The partner name
    * @param url The partner's URL
    */
   public void firePartner(String partner, String url) 
   { 
      if (listener != null) listener.firePartner(partner, url);
   }

   /**
    * Notify the partner directory event to the listener.
    * @param partner the partner name
    * @param dirs the partner's directory, which the listener may replace
    */
   public void firePartnerDirectory(String partner, String[] dirs) 
   { 
      if (listener != null) listener.firePartnerDirectory(partner, dirs);
   }

   /**
    * Notify property event to the listener.
    * @param name The property's name 
    * @param value The property's value
    */
   public void fireProperty(String name, String value) 
   { 
      if (listener != null) listener.fireProperty(name, value);
   }
}
