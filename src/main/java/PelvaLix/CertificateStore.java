package PelvaLix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

/**
 * The keystore that encapsulates key and certificate storage. Store types: 2 = PFX (PKCS#12) file,
 * 3 = PFX data (base64 text), 8 = certificate file (PEM or DER), 9 = certificate text (PEM, base64
 * or DER). Certificates from a file or text become certificate entries named "0", "1"...
 * A store that cannot be opened gives a ConnectorRuntimeException with code 271; data that holds
 * no X.509 certificate gives code 273, and a subject that matches no entry code 272.
 */
public class CertificateStore {
    private KeyStore keyStore = null;
    private char[] password = null;

    public CertificateStore(int storeType, String store, String password) {
        this.password = password == null ? new char[0] : password.toCharArray();
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            switch (storeType) {
                case 2:
                    InputStream in = Files.newInputStream(Paths.get(store));
                    try {
                        keyStore.load(in, this.password);
                    } finally {
                        in.close();
                    }
                    break;
                case 3:
                    keyStore.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(store)), this.password);
                    break;
                case 8:
                    byte[] data = Files.readAllBytes(Paths.get(store));
                    keyStore.load(null, null);
                    addCertificates(data);
                    break;
                case 9:
                    keyStore.load(null, null);
                    // Latin-1 gives back every byte of DER data passed as text.
                    addCertificates(store.getBytes(StandardCharsets.ISO_8859_1));
                    break;
                default:
                    throw new ConnectorRuntimeException(271, "Unsupported certificate store type: " + storeType);
            }
        } catch (GeneralSecurityException e) {
            throw new ConnectorRuntimeException(e, 271, AS2Exception.describe(e));
        } catch (IOException e) {
            throw new ConnectorRuntimeException(e, 271, AS2Exception.describe(e));
        } catch (IllegalArgumentException e) {
            throw new ConnectorRuntimeException(e, 271, AS2Exception.describe(e));
        }
    }

    /**
     * Adds the certificates in the data: DER, PEM (one or more), or base64 without the PEM lines.
     */
    private void addCertificates(byte[] data) throws GeneralSecurityException {
        Collection<? extends Certificate> certs = readCertificates(data);
        if (certs.isEmpty()) {
            try {
                certs = readCertificates(Base64.getMimeDecoder().decode(data));
            } catch (IllegalArgumentException e) {
                // not base64 either
            }
        }
        if (certs.isEmpty()) {
            throw new ConnectorRuntimeException(273, "The data does not hold an X.509 certificate.");
        }
        int index = 0;
        for (Certificate cert : certs) {
            keyStore.setCertificateEntry(String.valueOf(index++), cert);
        }
    }

    private static Collection<? extends Certificate> readCertificates(byte[] data) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            return Collections.emptyList();
        }
    }

    /**
     * The entry names, in store order.
     */
    public Vector<String> getAliases() {
        try {
            return new Vector<String>(Collections.list(keyStore.aliases()));
        } catch (GeneralSecurityException e) {
            throw new ConnectorRuntimeException(e, 271, AS2Exception.describe(e));
        }
    }

    /**
     * The certificate of an entry, with its private key if the entry has one (the key is read with
     * the store password).
     */
    public KeyCertificate getCertificate(String alias) {
        try {
            PrivateKey key = keyStore.isKeyEntry(alias) ? (PrivateKey) keyStore.getKey(alias, password) : null;
            return new KeyCertificate((X509Certificate) keyStore.getCertificate(alias), key);
        } catch (GeneralSecurityException e) {
            throw new ConnectorRuntimeException(e, 271, AS2Exception.describe(e));
        }
    }

    /**
     * The entry with the given subject; "*" selects the first entry with a private key, or the first
     * entry when none has one.
     */
    public KeyCertificate findCertificate(String subject) {
        KeyCertificate first = null;
        for (String alias : getAliases()) {
            KeyCertificate cert = getCertificate(alias);
            if ("*".equals(subject)) {
                if (cert.hasPrivateKey()) {
                    return cert;
                }
                if (first == null) {
                    first = cert;
                }
            } else if (cert.isSubject(subject)) {
                return cert;
            }
        }
        if (first != null) {
            return first;
        }
        throw new ConnectorRuntimeException(272, "No certificate with the subject \"" + subject + "\" was found in the store.");
    }
}
