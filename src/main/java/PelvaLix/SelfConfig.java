/*
 * Supplies the local organization's settings, such as name, email, certificate, async MDN URL and
 * firewall or proxy details. Each getter first checks the inherited selfConfig: when set, values
 * come from it or from profileStore keys, otherwise from a2p: attributes of the inherited item
 * with defaults. Firewall and proxy getters add a third source, the context inputs, used when
 * selfConfig is reliable or when hasValue() is false.
 */
package PelvaLix;

import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;

public class SelfConfig extends ConnectorBase 
{
	RSBContext context;
	
	   /**
	    * When the selffeed input is non-empty it is run through context.call with a new item and
	    * this instance; otherwise nothing more is loaded here.
	    */
	   public SelfConfig(RSBContext context) throws RSBException
	   {
	      super(context);
	      
	      this.context = context;
	      String selffeed;
	      
	      selffeed = context.getInput("selffeed");
	      if (!As2Util.isNullOrEmpty(selffeed)) {
	    	  context.call(selffeed, context.createItem(), this);
	      }

	   }
	   
	   /**
	    * Opens the partner named "self" in the inherited profileStore before any getter reads
	    * values from it.
	    */
	   public SelfConfig(RSBContext context, ConnectionConfig cfg)
	   {
	      super(cfg);
	      
	      this.context = context;
	      profileStore.openPartner("self");
	   }
	   
	   public String getOrgName() throws RSBException {
		   // An organization value takes precedence over the profile name.
		   if (selfConfig != null) {
			   if (selfConfig.hasOrganization())
			   		return selfConfig.getOrganization();
			   return selfConfig.getName();  
		   }
		   else
		   		return As2Util.valueOrDefault(item.getAttr("a2p:orgname"), "");  
	   }
	   
	   public String getEmail() throws RSBException {
		   if (selfConfig != null)
		   		return selfConfig.getEmail();
		   else
		   		return As2Util.valueOrDefault(item.getAttr("a2p:email"), "");  
	   }

	   public String getCertificate() throws RSBException {
		   // The certificate value from profileStore is joined onto the profile directory with
		   // As2Util.combinePath.
		   if (selfConfig != null)
		   		return As2Util.combinePath(selfConfig.getDirectory(), profileStore.getValue("EncryptionCert"));
		   else
		   		return As2Util.valueOrDefault(item.getAttr("a2p:certpfx"), "");  
	   }

	   public String getCertPassword() throws RSBException {
		   if (selfConfig != null)
		   		return profileStore.getValue("EncryptionCertPassword");
		   else
		   		return As2Util.valueOrDefault(item.getAttr("a2p:certpassword"), "");  
	   }

	   /**
	    * Without selfConfig the subject defaults to "*" rather than an empty string.
	    */
	   public String getCertSubject() throws RSBException {
		   if (selfConfig != null)
		   		return profileStore.getValue("EncryptionCertSubject");
		   else
		   		return As2Util.valueOrDefault(item.getAttr("a2p:encryptioncertsubject"), "*");  
	   }

	   public String getAsyncMdnUrl() throws RSBException {
		   // Picks the SSL or plain URL key according to selfConfig.useSsl().
		   if (selfConfig != null)
		   		return  selfConfig.useSsl() ? profileStore.getValue("AsyncMDNSSLUrl") : profileStore.getValue("AsyncMDNUrl");
		   else
		   		return As2Util.valueOrDefault(item.getAttr("a2p:asyncmdnurl"), "");  
	   }

	   public String getSmtpServer() throws RSBException {
		   if (selfConfig != null)
		   		return profileStore.getValue("SMTPServer");
		   else
		   		return As2Util.valueOrDefault(item.getAttr("a2p:smtpserver"), "");  
	   }

	   public boolean isReliable() throws RSBException {
		   if (selfConfig != null)
		   		return selfConfig.isReliable();
		   else
		   		return As2Util.toBoolean(item.getAttr("a2p:isreliability"), false);  
	   }

	   /**
	    * With selfConfig, the firewall_type input is used only when isReliable() is true, else an
	    * empty string; without it, the a2p:fwtype attribute when hasValue() is true, else the
	    * input. The other firewall and proxy getters follow the same order.
	    */
	   public String getFirewallType() throws RSBException {
		   if (selfConfig != null) {
			   if (selfConfig.isReliable())
				   return As2Util.valueOrDefault(context.getInput("firewall_type"), "");  
			   return "";
		   } else if (hasValue())
		   		return As2Util.valueOrDefault(item.getAttr("a2p:fwtype"), "");  
		   else 
			  return As2Util.valueOrDefault(context.getInput("firewall_type"), "");
	   }

	   public String getFirewallServer() throws RSBException {
		   if (selfConfig != null) {
			   if (selfConfig.isReliable())
				   return As2Util.valueOrDefault(context.getInput("firewall_server"), "");  
			   return "";  
		   }
		   else if (hasValue())
		   		return As2Util.valueOrDefault(item.getAttr("a2p:fwhost"), "");  
		   else 
			   return As2Util.valueOrDefault(context.getInput("firewall_server"), ""); 
	   }

	   /**
	    * defaultPort is returned directly when selfConfig is set but not reliable, and is the
	    * fallback passed to As2Util.toInt otherwise.
	    */
	   public int getFirewallPort(int defaultPort) throws RSBException {
		   if (selfConfig != null) {
			   if (selfConfig.isReliable())
				   return As2Util.toInt(context.getInput("firewall_port"), defaultPort); 
			   return defaultPort; 
		   } else if (hasValue())
		   		return As2Util.toInt(item.getAttr("a2p:fwport"), defaultPort); 
		   else 
			   return As2Util.toInt(context.getInput("firewall_port"), defaultPort);  
	   }

	   public String getFirewallUser() throws RSBException {
		   if (selfConfig != null) {
			   if (selfConfig.isReliable())
				   return As2Util.valueOrDefault(context.getInput("firewall_user"), "");  
			   return "";
		   } else if (hasValue())
		   		return As2Util.valueOrDefault(item.getAttr("a2p:fwuser"), "");  
		   else 
			  return As2Util.valueOrDefault(context.getInput("firewall_user"), ""); 
	   }

	   public String getFirewallPassword() throws RSBException {
		   if (selfConfig != null)
		   { 
			   if (selfConfig.isReliable())
				   return As2Util.valueOrDefault(context.getInput("firewall_password"), "");  
			   return "";
		   }	
		   else if (hasValue())
		   		return As2Util.valueOrDefault(item.getAttr("a2p:fwpassword"), "");  
		   else 
			  return As2Util.valueOrDefault(context.getInput("firewall_password"), ""); 
	   }

	   public String getProxyAuthScheme() throws RSBException {
		   if (selfConfig != null) {
			   if (selfConfig.isReliable())
				   return As2Util.valueOrDefault(context.getInput("proxy_auth_scheme"), ""); 
			   return "";  
		   } else if (hasValue())
		   		return As2Util.valueOrDefault(item.getAttr("a2p:pxauthscheme"), "");  
		   else 
			  return As2Util.valueOrDefault(context.getInput("proxy_auth_scheme"), ""); 
	   }
	   
	   /**
	    * Returns null, not an empty string, when selfConfig is set, so callers must check for it;
	    * getExtensionTable does the same.
	    */
	   public String getExtensionMap() throws RSBException {
		   if (selfConfig != null)
		   		return null;  
		   return As2Util.valueOrDefault(item.getAttr("a2p:extensionmap"), "");  
	   }

	   /**
	    * Without selfConfig the table is built from item by FileProcessor.buildExtensionTable.
	    */
	   public Hashtable getExtensionTable() throws RSBException {
		   if (selfConfig != null)
		   		return null;
		   return FileProcessor.buildExtensionTable(item);
	   }
}
