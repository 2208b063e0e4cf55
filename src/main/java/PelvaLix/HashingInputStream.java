package PelvaLix;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An input stream that digests what is read from it.
 */
public class HashingInputStream extends DigestInputStream
{
   /**
    * The algorithm is named ("sha1", "sha-256" ...), or, when the name is "", given by its MIC
    * code (1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6 sha-512).
    */
   public HashingInputStream(InputStream source, String algorithm, int code) throws AS2Exception
   {
      super(source, digest(algorithm.length() > 0 ? algorithm : SmimeProcessor.micAlgorithmName(code)));
   }

   private static MessageDigest digest(String algorithm) throws AS2Exception
   {
      try
      {
         return MessageDigest.getInstance(Digester.jcaName(algorithm));
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new AS2Exception(e, 220, "Unknown hash algorithm: " + algorithm);
      }
   }

   /**
    * The digest of what was read (raw bytes).
    */
   public byte[] getDigest()
   {
      return getMessageDigest().digest();
   }
}
