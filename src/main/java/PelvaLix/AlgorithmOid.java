/*
 * Maps algorithm names to dotted OID strings and back through one static table. Both lookups scan
 * the table in order, match exactly and case-sensitively, and return the first hit. Null, empty or
 * unknown input comes back unchanged, so a string that is already an OID passes through oidFor
 * untouched.
 */
package PelvaLix;

class AlgorithmOid{
  public String name = "";
  public String oid = "";
  /**
   * Several names share one OID, so entry order decides what nameFor returns: the first entry with
   * a given OID wins. For example "1.2.840.113549.3.7" maps back to "3DES", not "DES_EDE3_CBC".
   */
  private static final AlgorithmOid[] table = { 
    new AlgorithmOid("RC2","1.2.840.113549.3.2"),
    new AlgorithmOid("RC2CBC40","1.2.840.113549.3.2"),
    new AlgorithmOid("RC2CBC64","1.2.840.113549.3.2"),
    new AlgorithmOid("RC2CBC128","1.2.840.113549.3.2"),
    new AlgorithmOid("SHA1","1.3.14.3.2.26"),
  
    new AlgorithmOid("MD2","1.2.840.113549.2.2"),
    new AlgorithmOid("MD5","1.2.840.113549.2.5"),
    new AlgorithmOid("MD2RSA","1.2.840.113549.1.1.2"),
    new AlgorithmOid("MD4RSA","1.2.840.113549.1.1.3"),
    new AlgorithmOid("MD5RSA","1.2.840.113549.1.1.4"),
    new AlgorithmOid("SHA1RSA","1.2.840.113549.1.1.5"),
    
    new AlgorithmOid("RC2CBC","1.2.840.113549.3.2"),
    new AlgorithmOid("RC4","1.2.840.113549.3.4"),
    new AlgorithmOid("DES","1.3.14.3.2.7"),
    new AlgorithmOid("3DES","1.2.840.113549.3.7"),
    new AlgorithmOid("DESCBC","1.3.14.3.2.7"),
    new AlgorithmOid("3DESCBC","1.2.840.113549.3.7"),
    new AlgorithmOid("DES_EDE3_CBC","1.2.840.113549.3.7"),
    new AlgorithmOid("AES","2.16.840.1.101.3.4.1.2"),
    new AlgorithmOid("AESCBC128","2.16.840.1.101.3.4.1.2"),
    new AlgorithmOid("AESCBC192","2.16.840.1.101.3.4.1.22"),
    new AlgorithmOid("AESCBC256","2.16.840.1.101.3.4.1.42"),
    
    new AlgorithmOid("SHA256","2.16.840.1.101.3.4.2.1"),
    new AlgorithmOid("SHA-256","2.16.840.1.101.3.4.2.1"),
    new AlgorithmOid("SHA384","2.16.840.1.101.3.4.2.2"),
    new AlgorithmOid("SHA-384","2.16.840.1.101.3.4.2.2"),
    new AlgorithmOid("SHA512","2.16.840.1.101.3.4.2.3"),
    new AlgorithmOid("SHA-512","2.16.840.1.101.3.4.2.3"),
    new AlgorithmOid("SHA224","2.16.840.1.101.3.4.2.4"),
    new AlgorithmOid("SHA-224","2.16.840.1.101.3.4.2.4")
  };

  public AlgorithmOid(String n, String o){
    name = n;
    oid = o;
  }
  
  /**
   * Both "SHA256" and "SHA-256" give the same OID. "sha256" matches nothing, because equals is
   * case-sensitive, so it is returned as is.
   */
  static String oidFor(String name){
    if (name == null || name.length() <= 0) return name;
    for (int i=0; i < table.length; i++){
      if (name.equals( table[i].name )){
        return table[i].oid;
      }
    }
    
    return name;
  }
  
  /**
   * nameFor("2.16.840.1.101.3.4.2.1") returns "SHA256", the first of the two entries with that
   * OID.
   */
  static String nameFor(String oid){
    if (oid == null || oid.length() <= 0) return oid;
    for (int i=0; i < table.length; i++){
      if (oid.equals( table[i].oid )){
        return table[i].name;
      }
    }
    
    return oid;
  }
  
}
