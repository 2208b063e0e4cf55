package PelvaLix;

/**
 * Makes hashes by name for the engine.
 */
public class DigestFactory
{
   /**
    * The hash named algorithm ("md5" or "sha1", any case), through HashBase.create.
    */
   public static HashBase create(String algorithm) throws DigestSetupException
   {
      return HashBase.create(algorithm.toUpperCase());
   }
}
