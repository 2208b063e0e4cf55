/*
 * Builds an RSA private key from serialized data. It skips a leading string, reads six unsigned
 * integers in field order, then applies the password.
 */
package PelvaLix;

import java.math.BigInteger;

class RsaPrivateKey
    extends RsaKey {
    public RsaPrivateKey(byte[] keyData, String keyPassword) {
        try {
            DataReader reader = new DataReader(keyData);
            reader.readString();
            modulus = new BigInteger(1, reader.readBytes());
            publicExponent = new BigInteger(1, reader.readBytes());
            privateExponent = new BigInteger(1, reader.readBytes());
            crtCoefficient = new BigInteger(1, reader.readBytes());
            primeP = new BigInteger(1, reader.readBytes());
            primeQ = new BigInteger(1, reader.readBytes());
        } catch (Exception e) {
            throw new AS2Exception(280,
                                   "Error decoding key: password was incorrect.");
        }

        applyPassword(keyPassword);
    }
}
