/*
 * Encrypts a byte array with Triple DES in CBC mode with PKCS5 padding using the standard Java
 * cryptography API, returning the ciphertext.
 */
package PelvaLix;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDes {
 public static byte[] encrypt3DES(byte[] bytes, byte[] key,byte[] iv)
    throws Exception {

         
 
        SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // The IV must be 8 bytes, the DESede block size, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec,new IvParameterSpec(iv));
        return cipher.doFinal(bytes);
 }
}
