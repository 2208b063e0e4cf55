package PelvaLix;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import belvomex.RSBException;

/**
 * Creates an RSA key pair and a self-signed X.509 certificate for it. In mode 2 the key and the
 * certificate are written to a password-protected PFX (PKCS#12) file; writeCertificate writes the
 * public certificate (PEM) on its own. Writing a file without permission gives a
 * ConnectorRuntimeException with code 221; other failures code 220.
 */
public class CertificateCreator {
    private int validityDays = 365;
    private int keyLength = 1024;
    private int mode = 2;
    private String pfxPath = "";
    private String password = "";
    private X509Certificate certificate = null;

    /**
     * Sets an option given as "Name=value": CertValidityTime (days), CertKeyLength (bits). The
     * JDK is the only security API here, so UsePlatformSecurityAPI has no effect.
     */
    public void setOption(String option) {
        int pos = option.indexOf('=');
        String name = pos < 0 ? option : option.substring(0, pos).trim();
        String value = pos < 0 ? "" : option.substring(pos + 1).trim();
        if (name.equalsIgnoreCase("CertValidityTime")) {
            validityDays = Integer.parseInt(value);
        } else if (name.equalsIgnoreCase("CertKeyLength")) {
            keyLength = Integer.parseInt(value);
        }
    }

    /**
     * 2 writes a PFX file at generate.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPfxPath(String pfxPath) {
        this.pfxPath = pfxPath;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Creates the key pair and the certificate for the subject dn ("CN=a, O=b, ..., S=state,
     * C=country, E=email"), valid from now for the validity time. The serial number must be
     * positive.
     */
    public void generate(String dn, int serial) throws RSBException {
        if (serial <= 0) {
            throw new RSBException("certificate", "The serial number must be a positive integer.");
        }
        X500Name name = KeyCertificate.parseName(dn);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keyLength);
            KeyPair keys = generator.generateKeyPair();

            Date notBefore = new Date();
            Date notAfter = new Date(notBefore.getTime() + validityDays * 86400000L);
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(serial), notBefore, notAfter, name, keys.getPublic());
            certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

            if (mode == 2) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry(String.valueOf(serial), keys.getPrivate(), password.toCharArray(),
                        new Certificate[] { certificate });
                OutputStream out = Files.newOutputStream(Paths.get(pfxPath));
                try {
                    store.store(out, password.toCharArray());
                } finally {
                    out.close();
                }
            }
        } catch (GeneralSecurityException e) {
            throw writeError(e, pfxPath);
        } catch (OperatorCreationException e) {
            throw writeError(e, pfxPath);
        } catch (IOException e) {
            throw writeError(e, pfxPath);
        }
    }

    /**
     * Writes the certificate made by generate to a .cer file (PEM).
     */
    public void writeCertificate(String cerPath) {
        try {
            String pem = "-----BEGIN CERTIFICATE-----\r\n"
                    + Base64.getMimeEncoder(64, "\r\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                    + "\r\n-----END CERTIFICATE-----\r\n";
            Files.write(Paths.get(cerPath), pem.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw writeError(e, cerPath);
        } catch (IOException e) {
            throw writeError(e, cerPath);
        }
    }

    private static ConnectorRuntimeException writeError(Exception e, String path) {
        if (e instanceof AccessDeniedException) {
            return new ConnectorRuntimeException(e, 221, "Permission denied: " + path);
        }
        return new ConnectorRuntimeException(e, 220, "Could not create the certificate: " + AS2Exception.describe(e));
    }
}
