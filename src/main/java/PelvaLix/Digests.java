package PelvaLix;

/**
 * One-call hashing for the engine.
 */
public class Digests
{
   /**
    * The SHA-1 hash of data.
    */
   public static byte[] compute(byte[] data) throws DigestSetupException
   {
      return DigestFactory.create("sha1").digest(data);
   }
}
