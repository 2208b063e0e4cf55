package PelvaLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one profile at a time, either the local "self" profile (me.cfg in the data directory) or
 * one partner's profile (partner.cfg in that partner's encoded subdirectory). Loading, deleting or
 * resetting replaces the in-memory values, so the setters and getters always act on whichever
 * profile was opened or saved last.
 */
public class PartnerProfileStore
extends BaseComponent
implements ProfileEvents
{

  private String dataDir = "";
  private String partnerName = "";
  private boolean createDirs = true;
  private Hashtable profile = new Hashtable();
  private XmlConfig xmlConfig = null;
  private ConnectorListener listener = null;

  public PartnerProfileStore(Object eventListener, 
      Object statusListener) {
    super(statusListener);

    // register listener; events are forwarded to it if it is a ConnectorListener.
    if (eventListener instanceof ConnectorListener)
      listener = (ConnectorListener)eventListener;    

    // XmlConfig reports back to this object, so its errors reach the listener through onError.
    xmlConfig = new XmlConfig(this, statusListener);

    // Initialize the partner profile;
    // delete previously loaded information and configuration data.
    this.reset();
  }


  /**
   * Encode a partner name for use as a directory or file name.
   * "*" becomes "%2a", "%20" becomes a space and a trailing "." becomes "%2E".
   *
   * @param partnerName  The partner name.
   * @return             Encoded partner name.
   */
  public static String encodeName(String partnerName) throws BerException {

    // encode using general encoder
    BinaryCodec encoder = new BinaryCodec(null, new Object());
    encoder.setDecodedData(StringBytes.toBytes(partnerName));
    encoder.setFormat(BinaryCodec.FORMAT_PERCENT); 
    encoder.setAction(BinaryCodec.ACTION_ENCODE); 
    String myName = StringBytes.fromBytes(encoder.getEncodedData());

    StringBuffer encName = new StringBuffer();
    // Post-processes the codec output. For example, "a%20b" becomes "a b", and a final "x."
    // becomes "x%2E". A "%20" among the last three characters stays as is, because the test needs
    // a character after it.
    for(int i = 0; i < myName.length(); ++i) {
      char c = myName.charAt(i);
      if(c == '*') encName.append("%2a");
      else if(i < myName.length() - 3
        && c == '%' 
        && myName.charAt(i + 1) == '2'
        && myName.charAt(i + 2) == '0') {
        encName.append(' ');
        i += 2;
      } else if(i == myName.length() - 1
          && c == '.') { encName.append("%2E");
      } else encName.append(c);
    }
    return encName.toString();
  }

  /**
   * Decode a partner name from its file system representation
   *
   * @param encPartnerName  The encoded partner name.
   * @return                Decoded partner name.
   */
  private String decodeName(String encPartnerName) throws BerException {

    // undo all changes done when partner names are encoded
    StringBuffer partnerName = new StringBuffer();
    // Reverses encodeName before the codec runs: a space becomes "%20" again, and only lowercase
    // "%2a" turns back into "*". A trailing "%2E" is left for the codec.
    for(int i = 0; i < encPartnerName.length(); ++i) {
      char c = encPartnerName.charAt(i);
      if(c == ' ') partnerName.append("%20");
      else if(i < encPartnerName.length() - 3
        && c == '%'
        && encPartnerName.charAt(i + 1) == '2'
        && encPartnerName.charAt(i + 2) == 'a') {
        partnerName.append('*');
        i += 2;
      } else partnerName.append(c);
    }

    // get general encoder and assign value to it
    BinaryCodec encoder = new BinaryCodec(null, this);
    encoder.setEncodedData(StringBytes.toBytes(partnerName.toString()));
    encoder.setFormat(BinaryCodec.FORMAT_PERCENT); 
    encoder.setAction(BinaryCodec.ACTION_DECODE); 
    return StringBytes.fromBytes(encoder.getDecodedData());
  }

  /**
   * Escape a string for use as XML text.
   * Characters above 0x7f become numeric character references.
   *
   * @param in String  The string to escape.
   * @return Escaped string.
   */
  private String escapeXml(String in) {

    // A null input gives null, not "".
    if (in == null) return null;

    StringBuffer munged = new StringBuffer(in.length());
    for (int i=0; i<in.length(); i++) {
      char c = in.charAt(i);
      // Non-ASCII characters become decimal references, e.g. 'é' (233) becomes "&#233;". Control
      // characters other than tab, LF and CR reach the default case and are copied unchanged.
      if ( c>0x7f )
        munged.append("&#"+(int)c+";");
      else if ( c<0x20 && (c=='\t' || c=='\n' || c=='\r') ) // don't escape whitespace
        munged.append(c);
      else switch(c) { // don't strip out of band chars
        case '<' : {
          munged.append("&lt;");
          break;
        }
        case '>' : {
          munged.append("&gt;");
          break;
        }
        case '&' : {
          munged.append("&amp;");
          break;
        }
        case '"' : {
          munged.append("&quot;");
          break;
        }
        case '\'' : {
          munged.append("&apos;");
          break;
        }
        default:
          munged.append(c);
      }
    }

    return munged.toString();
  }

  /**
   * Deletes directory and all subdirectories with contents.
   *
   * @param dir File  Pointer to directory.
   * @return boolean Success flag.
   */
  private boolean deleteRecursive(File dir) throws BerException {

    if (dir.isDirectory()) {
      String[] children = dir.list();
      // Stops at the first child that cannot be deleted, so a failed delete can leave the tree
      // partly removed.
      for (int i=0; i<children.length; i++) {
        boolean success = false;
        try {
          success = deleteRecursive(new File(dir.getCanonicalPath(), children[i]));
        }
        catch (Exception e) {
        }
        if (!success) { return false; }
      }
    }

    // The directory is now empty so delete it.
    return dir.delete();
  }

  /**
   * Helper to translate Java boolean to XML accepted string.
   *
   * @param setting boolean Java boolean.
   * @return String XML accepted string.
   */  
  private String booleanToString(boolean setting) {
    String s = "false";
    if (setting) s = "true";
    return s;
  }

  /**
   * Load profile into hashtable.  
   *
   * @param profilePath         The path and name of file to parse.
   * @param profileName         The current section of the file to work in.
   */
  private void loadProfile(String profilePath, String profileName, boolean notify) throws BerException {

    xmlConfig.reset();
    xmlConfig.setBuildDom(true);
    if (notify) xmlConfig.loadNotifying(profilePath);
    else xmlConfig.load(profilePath);    

    String tempProfileName = profileName;
    // Only a null profileName triggers root detection, which also sets partnerName. The loaders in
    // this class always pass an explicit name.
    if (tempProfileName == null) {
      xmlConfig.setXPath("/[1]");
      String rootNode = xmlConfig.getElementName();
      if (rootNode.equals("MyInfo")) {
        tempProfileName = "MyInfo";
        this.partnerName = "self";
      } else if (rootNode.equals("PartnerInfo")) {
        tempProfileName = "PartnerInfo";
        xmlConfig.setXPath("/PartnerInfo/Organization");
        this.partnerName = xmlConfig.getElementText();
      } else throw new BerException(607, "Invalid aggregate, the root element should either be MyInfo or PartnerInfo.");
    }

    xmlConfig.setXPath("/"+tempProfileName);
    Vector children = xmlConfig.getChildren();

    int childrenLen = children.size();
    for(int i = 0; i < childrenLen; ++i) {
      ConfigEntry entry = (ConfigEntry)children.elementAt(i);
      String name = entry.getName();
      String value = entry.getText();
      // DataDir from the file goes through setDataDir, so an inaccessible directory there aborts
      // the load. Every other child element becomes a profile entry keyed by its element name.
      if (name.equals("DataDir")) {
        setDataDir(value);
      } else MapUtil.put(this.profile, name, value);
    }

  }

  /**
   * Load self profile into hashtable.  
   *
   */
  private void loadSelfProfile() throws BerException {

    try {

      File profileFile = new File(this.dataDir + File.separator + "me.cfg");
      if (profileFile.exists()) {
        // A missing me.cfg is not an error; the self profile just stays empty.
        this.loadProfile(profileFile.getCanonicalPath(), "MyInfo", true);
      }
    } catch(Exception e) {
      // Any failure, including a BerException from loadProfile, is reported as 604.
      String errorMsg = "Cannot load self profile: " + BerException.describe(e);
      throw(new BerException(604, errorMsg));
    }

  }

  /**
   * Build a profile.
   *
   * @param rootNode root XML Element.
   * @param headers Also output the data directory or not.
   * @return Output string buffer.
   */
  private StringBuffer buildProfileXml(String rootNode, boolean headers) {
    StringBuffer profileOut = new StringBuffer();
    profileOut.append("<"+this.escapeXml(rootNode)+">\n");
    MapIterator iter = MapUtil.keys(this.profile);
    while(iter.hasNext()) {
      String key = (String)iter.next();
      String value = (String)MapUtil.get(this.profile, key);
      // Empty values are never written, so after a reload they read back as null, not as "".
      if (!value.equals("")) {  // don't save empty values
        // Only the value is escaped; the key is used verbatim as the element name.
        profileOut.append("<"+key+">"+this.escapeXml(value)+"</"+key+">\n");
      }
    }

    if (headers) {
      // append the data directory
      String myDataDir = "";
      try {
        File listFile = new File(this.dataDir);
        if (listFile.isDirectory()) {
          myDataDir = listFile.getCanonicalPath();
        }
      } catch(java.lang.Exception e) {
      };
      // Written as an empty element when the directory cannot be resolved. Both save paths pass
      // headers=false, so saved files never contain it.
      profileOut.append("<DataDir>"+myDataDir+"</DataDir>\n");
    }  

    profileOut.append("</"+this.escapeXml(rootNode)+">\n");
    return profileOut;
  } 

  /**
   * Save self profile into file.  
   *
   * @throws BerException
   */
  private void saveSelfProfile() throws BerException {

    FileOutputStream saveFile = null;

    // generate the output;
    byte[] output = StringBytes.toBytes(buildProfileXml("MyInfo",false).toString());
    String fileName = this.dataDir+File.separator+"me.cfg";
    try {

      // write configuration
      saveFile = new FileOutputStream(fileName, false);
      saveFile.write(output, 0, output.length);

    } catch(Exception e) {
      String errorMsg = "Cannot save self profile: " + BerException.describe(e);
      throw(new BerException(603, errorMsg));
    } finally {

      try {
        if (saveFile != null) saveFile.close(); 
      } catch(IOException e) {
      }

    }
  }


  /**
   * Load a partner profile into hashtable.
   *
   * @param partnerId    The name of the partner to load.
   * @param notifyDirectory Whether the listener is told about the partner directory.
   * @throws BerException
   */
  private void loadPartner(String partnerId, boolean notifyDirectory)
      throws BerException {

    // check initialization
    if(this.dataDir == null || this.dataDir.length() == 0) {
      String errorMsg = "This operation requires data directory to be set.";
      throw(new BerException(602, errorMsg));
    }

    // check partner name
    if(partnerId == null || partnerId.equals("")) {
      String errorMsg = "Partner name not specified.";
      throw(new BerException(606, errorMsg));
    }

    // (re)-initialize partner info hashtable
    this.profile = new Hashtable();

    // keep track of partner name
    this.partnerName = partnerId;

    // load from disk
    if(partnerId.equalsIgnoreCase("self")) {
      this.loadSelfProfile();
    } else {
      this.loadPartnerProfile(partnerId, notifyDirectory);
    } 
  }

  /**
   * Reset self to defaults.
   *
   * @throws BerException
   */
  private void resetSelf() throws BerException {

    // Self is reset by writing an empty MyInfo file, not by deleting me.cfg.
    this.profile = new Hashtable();
    this.saveSelfProfile();

  }


  /**
   * Load a partner profile into hashtable.
   *
   * @param partnerId    The name of the partner to load.
   * @param notifyDirectory Whether the listener is told about the partner directory.
   * @throws BerException
   */
  private void loadPartnerProfile(String partnerId, boolean notifyDirectory)
      throws BerException {

    try {
      String[] paths = new String[1];
      paths[0] = this.dataDir+File.separator+this.encodeName(partnerId);
      // The listener gets the array, not the string, so it can replace paths[0]. partner.cfg is
      // then read from whatever directory the listener left there.
      if (notifyDirectory && this.listener != null)
        this.listener.firePartnerDirectory(partnerId,paths );
      File profileFile = new File(paths[0]+File.separator+"partner.cfg");
      if (!profileFile.exists()) {
        String errorMsg = "";
        errorMsg = "No such partner. ["+partnerId+"]";
        errorMsg += " Directory expected ["+this.encodeName(partnerId)+"]";
        // This is thrown inside the try, so the catch below wraps it again with code 606 and a
        // "Cannot load partner profile." prefix.
        throw(new BerException(606, errorMsg));
      }
      this.loadProfile(profileFile.getCanonicalPath(),"PartnerInfo", true);
    } catch(Exception e) {
      String errorMsg = "Cannot load partner profile. " + BerException.describe(e);
      throw(new BerException(606, errorMsg));
    }

  }


  /**
   * Save partner profile into file.
   *
   * @throws BerException
   */
  private void savePartnerProfile(String partnerName) throws BerException {

    // preprocessing for file I/O, if any
    FileOutputStream saveFile = null;

    // encode directory and file name
    String partnerDir = this.encodeName(partnerName);
    File partnerDirFile = new File(this.dataDir+File.separator+partnerDir);

    // insure partner name is up-to-date in profile,
    MapUtil.put(this.profile, "Organization", partnerName);

    // insure all settings have associated defaults, if none were set
    if( MapUtil.get(this.profile,"RequestMDNSigned")==null ) 
      MapUtil.put(this.profile, "RequestMDNSigned", "true");
    if( MapUtil.get(this.profile,"RequestMDNSynchronous")==null ) 
      MapUtil.put(this.profile, "RequestMDNSynchronous", "true");
    if( MapUtil.get(this.profile,"RequestMDN")==null ) 
      MapUtil.put(this.profile, "RequestMDN", "false");
    if( MapUtil.get(this.profile,"RequireSign")==null ) 
      MapUtil.put(this.profile, "RequireSign", "false");
    if( MapUtil.get(this.profile,"RequireEncrypt")==null ) 
      MapUtil.put(this.profile,"RequireEncrypt", "false");
    if( MapUtil.get(this.profile,"OptionSign")==null ) 
      MapUtil.put(this.profile, "OptionSign", "false");
    if( MapUtil.get(this.profile,"OptionEncrypt")==null ) 
      MapUtil.put(this.profile, "OptionEncrypt", "false");
    if( MapUtil.get(this.profile,"OptionCompress")==null ) 
      MapUtil.put(this.profile,"OptionCompress", "false");

    // create the partner if need be
    if(!partnerDirFile.exists()) {

      // create partner directory itself
      boolean rc = partnerDirFile.mkdirs();
      if(!rc) {
        String errorMsg = "Cannot save partner profile: cannot create the partner directory.";
        throw(new BerException(605, errorMsg));
      }

      // create partner's directory structure
      if (createDirs) {

        boolean didMkdirs = true;

        File subDir = null;

        subDir = new File(this.dataDir+File.separator+partnerDir+File.separator+"Incoming");
        if (!subDir.exists()) didMkdirs &= subDir.mkdirs();

        subDir = new File(this.dataDir+File.separator+partnerDir+File.separator+"Logs");
        if (!subDir.exists()) didMkdirs &= subDir.mkdirs();

        subDir = new File(this.dataDir+File.separator+partnerDir+File.separator+"Outgoing");
        if (!subDir.exists()) didMkdirs &= subDir.mkdirs();

        subDir = new File(this.dataDir+File.separator+partnerDir+File.separator+"Pending");
        if (!subDir.exists()) didMkdirs &= subDir.mkdirs();

        subDir = new File(this.dataDir+File.separator+partnerDir+File.separator+"PendingInfo");
        if (!subDir.exists()) didMkdirs &= subDir.mkdirs();

        subDir = new File(this.dataDir+File.separator+partnerDir+File.separator+"Sent");
        if (!subDir.exists()) didMkdirs &= subDir.mkdirs();

        if (!didMkdirs) {
          String errorMsg = "Could not create partner directory structure.";
          throw(new BerException(605, errorMsg));
        }

      }
    }

    // build the output;
    byte[] output = StringBytes.toBytes(buildProfileXml("PartnerInfo",false).toString());
    String fileName = this.dataDir+File.separator+partnerDir+File.separator+"partner.cfg";
    try {
      // write configuration
      saveFile = new FileOutputStream(fileName, false);
      saveFile.write(output, 0, output.length);
    } catch(Exception e) {

      String errorMsg = "Cannot save partner profile: " + BerException.describe(e);
      throw(new BerException(605, errorMsg));
    } finally {

      try {
        if (saveFile != null) saveFile.close();
      } catch(IOException e) {
      }

    }
  }

  private void deletePartnerDir(String partnerName) throws BerException {

    // initialize partner info hashtable
    this.profile = new Hashtable();
    boolean deleted = true;

    // find out if partner exists
    try {

      File profileFile = new File(this.dataDir+File.separator+this.encodeName(partnerName)+File.separator +"partner.cfg");
      // A partner without partner.cfg is left untouched and no error is raised. A directory that
      // cannot be removed whole is an error.
      if (profileFile.exists())
        deleted = this.deleteRecursive( new File(this.dataDir+File.separator+this.encodeName(partnerName)));
    } catch(Exception e) {
      String errorMsg = "Cannot load partner profile: no such partner.";
      throw(new BerException(606, errorMsg));
    }
    if (!deleted) {
      throw(new BerException(606, "Cannot delete partner profile: the partner directory could not be removed."));
    }
  }

  /**
   * Set data directory.
   *
   * @param dataDir The path to use for data directory.
   * @throws BerException
   */
  public void setDataDir(String dataDir) {

    // Null or "" is accepted and simply clears the data directory. This method declares no throws
    // clause, yet throws BerException, so that exception type is unchecked.
    if( dataDir != null    // non-empty string
    && !dataDir.equals("")) {

      // verify the data directory
      File testDir = null;
      try {
        testDir = new File(dataDir);
        if(!testDir.isDirectory()) {
          throw(new BerException(601, "Cannot access data directory."));
        }
      } catch(Exception e) { // no such directory
        String errorMsg = "Cannot access data directory.";
        throw(new BerException(601, errorMsg));
      }
      this.dataDir = dataDir;

    } else this.dataDir = dataDir;

  }


  /**
   * Get current data directory.
   *
   * @return The data directory.
   */
  public String getDataDir() {
    return(this.dataDir);
  }


  /**
   * Set create directory flag.
   *
   * @param createDirs If the create directory flag should be set or cleared.
   */
  public void setCreateDirs(boolean createDirs) {
    this.createDirs = createDirs;
  }

  /**
   * Get Delete directory.
   *
   * @return Delete directory.
   */
  public String getDeletedPath() {

    try {
      // No path is returned when no partner is open or self is open. The path is built and
      // canonicalized without checking that it exists, and any failure yields null.
      if(this.partnerName.equals("")
      || this.partnerName.equals("self")) {
        return(null);
      }
      return( (new File(this.dataDir+File.separator+this.encodeName(this.partnerName)+File.separator+"Deleted") ).getCanonicalPath() );
    } catch(Exception e) {
      return  null;
    }   
  }

  /**
   * Get Incoming directory.
   *
   * @return Incoming directory.
   */
  public String getIncomingPath() {

    try {
      if(this.partnerName.equals("")
      || this.partnerName.equals("self")) {
        return(null);
      }
      return( (new File(this.dataDir+File.separator+this.encodeName(this.partnerName)+File.separator+"Incoming") ).getCanonicalPath() );
    } catch(Exception e) {
      return  null;
    }
  }

  /**
   * Get Logs directory.
   *
   * @return Logs directory.
   */
  public String getLogsPath() {

    try {
      if(this.partnerName.equals("")
      || this.partnerName.equals("self")) {
        return(null);
      }
      return( (new File(this.dataDir+File.separator+this.encodeName(this.partnerName)+File.separator+"Logs") ).getCanonicalPath() );
    } catch(Exception e) {
      return  null;
    }
  }

  /**
   * Get Outgoing directory.
   *
   * @return Outgoing directory.
   */
  public String getOutgoingPath() {

    try {

      if(this.partnerName.equals("")
      || this.partnerName.equals("self")) {
        return(null);
      }
      return( (new File(this.dataDir+File.separator+this.encodeName(this.partnerName)+File.separator+"Outgoing") ).getCanonicalPath() );
    } catch(Exception e) {
      return  null;
    }
  }

  /**
   * Get Pending directory.
   *
   * @return Pending directory path.
   */
  public String getPendingPath() {

    try {
      if(this.partnerName.equals("")
      || this.partnerName.equals("self")) {
        return(null);
      }
      return( (new File(this.dataDir+File.separator+this.encodeName(this.partnerName)+File.separator+"Pending") ).getCanonicalPath() );
    } catch(Exception e) {
      return  null;
    }

  }

  /**
   * Get PendingInfo directory.
   *
   * @return PendingInfo directory.
   */
  public String getPendingInfoPath() {

    try {
      if(this.partnerName.equals("")
      || this.partnerName.equals("self")) {
        return(null);
      }
      return( (new File(this.dataDir+File.separator+this.encodeName(this.partnerName)+File.separator+"PendingInfo") ).getCanonicalPath() );
    } catch(Exception e) {
      return  null;
    }
  }

  /**
   * Get Sent directory.
   *
   * @return Sent directory.
   */
  public String getSentPath() {

    try {
      if(this.partnerName.equals("")
      || this.partnerName.equals("self")) {
        return(null);
      }  
      return( (new File(this.dataDir+File.separator+this.encodeName(this.partnerName)+File.separator+"Sent") ).getCanonicalPath() );
    } catch(Exception e) {
      return  null;
    }    

  }


  /**
   * Set email for this partner.
   *
   * @param email The email to use for this partner.
   */
  public void setEmail(String email) {
    MapUtil.put(this.profile, "Email", email);
  }

  /**
   * Set asyncMdnUrl for this partner.
   *
   * @param asyncMdnUrl
   *               The asyncMdnUrl to use for this partner.
   */
  public void setAsyncMdnUrl(String asyncMdnUrl) {
    MapUtil.put(this.profile, "AsyncMDNUrl", asyncMdnUrl);
  }

  /**
   * Get partner's URL.
   * 
   * @return Partners URL.
   */     
  public String getUrl() {
    return((String)MapUtil.get(this.profile, "Url"));
  }

  /**
   * Set URL for this partner.
   *
   * @param url The URL identifying partner's exchange service.
   */
  public void setUrl(String url) {
    MapUtil.put(this.profile, "Url", url);
  }

  /**
   * Return partner's organization.
   *
   * @return The name of this partner.
   */
  public String getOrganization() {
    return((String)MapUtil.get(this.profile, "Organization"));
  }

  /**
   * Set organization for this partner.
   *
   * @param organization The partner's Organization.
   */
  public void setOrganization(String organization) {
    MapUtil.put(this.profile, "Organization", organization);
  }

  /**
   * Set partner signature.
   *
   * @param set A boolean saying whether the partner is cryptographically signed or not.
   */
  public void setOptionSign(boolean set) {
    MapUtil.put(this.profile, "OptionSign", this.booleanToString(set));
  }

  /**
   * Set partner encryption.
   *
   * @param set A boolean saying whether the partner encrypted or not.
   */
  public void setOptionEncrypt(boolean set) {
    MapUtil.put(this.profile, "OptionEncrypt", this.booleanToString(set));
  }

  /**
   * Set partner compression.
   *
   * @param set A boolean saying whether the partner is compressed or not.
   */
  public void setOptionCompress(boolean set) {
    MapUtil.put(this.profile, "OptionCompress", this.booleanToString(set));
  }

  /**
   * Set verifiable signatures from partner required or not.
   *
   * @param set A boolean saying whether the partner must be a signer.
   */
  public void setRequireSign(boolean set) {
    MapUtil.put(this.profile, "RequireSign", this.booleanToString(set));
  }

  /**
   * Set required MDN from partner.
   *
   * @param set A boolean saying whether the partner must send MDN.
   */
  public void setRequestMdn(boolean set) {
    MapUtil.put(this.profile, "RequestMDN", this.booleanToString(set));
  }

  /**
   * Set verifiable encryption from partner required or not.
   *
   * @param setting A boolean saying whether the partner must be a encrypted party.
   */
  public void setRequireEncrypt(boolean setting) {
    MapUtil.put(this.profile, "RequireEncrypt", this.booleanToString(setting));
  }

  /**
   * Set cryptographically signed MDN request, or not.
   *
   * @param set The flag to request signed MDN.
   */
  public void setRequestMdnSigned(boolean set) {
    MapUtil.put(this.profile, "RequestMDNSigned", this.booleanToString(set));
  }

  /**
   * Set synchronous MDN request, or not.
   *
   * @param set The flag to request synchronous MDN.
   */
  public void setRequestMdnSynchronous(boolean set) {
    MapUtil.put(this.profile, "RequestMDNSynchronous", this.booleanToString(set));
  }

  // partner methods

  /**
   * Opens a partner with the name specified.
   *
   * @param partnerName The name of the partner that will get its profile opened.
   * @throws BerException
   */
  public void openPartner(String partnerName)
      throws BerException {

    this.loadPartner(partnerName, true);

  }

  /**
   * Saves the currently open partners profile.
   *
   * @param partnerName The name of the partner whose profile is saved.
   * @throws BerException
   */
  public void savePartner(String partnerName)
      throws BerException {

    // The name is recorded before the checks, so the path getters use it even if the save fails.
    this.partnerName = partnerName;

    // check initialization
    if(this.dataDir == null || this.dataDir.length() == 0) {
      String errorMsg = "This operation requires data directory to be set.";
      throw(new BerException(602, errorMsg));
    }

    // save to disk
    if(partnerName.equalsIgnoreCase("self")) {
      this.saveSelfProfile();
    } else {
      this.savePartnerProfile(partnerName);
    } 

  }  

  /**
   * Delete a currently unused partner profile.
   *
   * @param partnerName The name of the partner that will get deleted.
   * @throws BerException
   */
  public void deletePartner(String partnerName) throws BerException {

    // indicate no partner is open
    this.partnerName = "";

    // check initialization
    if(this.dataDir == null || this.dataDir.length() == 0) {
      String errorMsg = "This operation requires data directory to be set.";
      throw(new BerException(602, errorMsg));
    }

    // reset self, or delete the partner's directory
    if(partnerName.equalsIgnoreCase("self")) {
      this.resetSelf();
    } else this.deletePartnerDir(partnerName);

  }

  /**
   * Loads every partner profile in the data directory and reports each to the listener.
   *
   * @throws BerException
   */
  public void loadAllPartners()
      throws BerException {

    // keep track of already opened partner
    String prevOpenedPartner = this.partnerName;

    // check initialization
    if(this.dataDir == null || this.dataDir.length() == 0) {
      String errorMsg = "This operation requires data directory to be set.";
      throw(new BerException(602, errorMsg));
    }

    // should not be failing since setDataDir checks 
    // the same condition but make sure anyway
    File listFile = new File(this.dataDir);
    try {
      if(!listFile.isDirectory()) {
        throw(new BerException(601, "Cannot access data directory."));
      }

      // iterate over partner profile and self
      String[] dirs = listFile.list();
      // list() returns null on an I/O error, which ends the loop at once. Plain files such as
      // me.cfg fail the directory test and are skipped.
      for(int i=0; dirs!=null && i<dirs.length; i++) {
        try {
          File partnerFile = new File(listFile.getCanonicalPath(), dirs[i]);
          if(partnerFile.isDirectory()) {
            // Passing false means firePartnerDirectory is not raised while listing, and each call
            // replaces profile and partnerName. The finally block below restores the partner that
            // was open before, but only if one was.
            this.loadPartner(decodeName(dirs[i]), false);

            // check to see if a listener is defined
            String organization = this.getOrganization();
            // A partner is reported only when its stored Organization matches the decoded
            // directory name, ignoring case. A profile without Organization throws here, and the
            // empty catch skips that directory so the rest are still listed.
            if (this.listener != null && organization.equalsIgnoreCase(decodeName(dirs[i])))
              this.listener.firePartner(this.getOrganization(), this.getUrl());

          }
        } catch(Exception e) {
        }
      }
    } finally { // restore original, if any
      // If this reload fails, its exception replaces any exception from the loop.
      if(prevOpenedPartner != null
      && !prevOpenedPartner.equals("")) {
        this.loadPartner(prevOpenedPartner, false);
      }
    }
  }

  /**
   * Read a property directly from the partner.
   *
   * @param key The parameter to read.
   * @return The value, or null if no match.
   */
  public String getValue(String key) throws BerException {
    return( (String)MapUtil.get(this.profile, key) );
  }  

  /**
   * Set profile value.
   *
   * @param key The parameter to set.
   * @param value The new value being stored.
   */
  public void setValue(String key, String value) throws BerException {
    MapUtil.put(this.profile, key, value);
  }

  /**
   * Notify listener of current profile contents.
   *
   */
  public void notifyListener() throws BerException {
    // Nothing is reported without a ConnectorListener listener. Order follows the map's key
    // iteration, not the file order.
    if (this.listener != null) {
      MapIterator itr = MapUtil.keys(this.profile);
      while(itr.hasNext()) {
        String key = (String)itr.next();
        String value = (String)MapUtil.get(this.profile,key);
        this.listener.fireProperty(key, value);
      }
    }
  }


  /**
   * Clear loaded values from memory.
   * 
   */
  public void reset() throws BerException {

    // Flush the XML parser's data.
    this.xmlConfig.reset();

    this.xmlConfig.setBuildDom(true);

    // Clear remaining values cached in this object.
    this.dataDir = "";
    this.partnerName = "";
    this.createDirs = true;
    this.profile.clear();

  }  

  @Override
  public void onError(int errorCode, String description) {
    // Only errors are forwarded; the other event callbacks below are deliberately empty.
    if (listener != null) listener.fireError(errorCode, description);
  }


  public void onData(byte[] data) { }

  public void onStatus(String status) { }


  public void onMessage(String part1, String part2,
      String part3, boolean signedOrClear) { }

  public void onReceipt(String receiptContent) { }


  public void onFiles(String directory, String[] fileList) { }

    public void onSent(String message) { }

  public void onFailure(String message) { }

  public void onWarning(String warning) { }

  public void onInfo(String topic, String message) { }

  public void onEvent(String title, String part1,
      String part2, boolean abandoned) { }

  public void onProgress(String title, String note) { }

}
