package PelvaLix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;

/**
 * The S/MIME encoder of the sender. encode builds the MIME entity (the inner headers, a blank line,
 * the payload) and wraps it, in this order: compress (application/pkcs7-mime, compressed-data),
 * sign (multipart/signed with a detached application/pkcs7-signature), encrypt
 * (application/pkcs7-mime, enveloped-data for each recipient certificate). All layers are written
 * binary; the signature is SmimeSigner's, its part base64 unless BinarySignature is set.
 * getHeaderText gives the headers of the outermost layer.
 * The MIC (base64 text) is computed with the MIC algorithm (1 sha1, 2 md5, 3 sha-224, 4 sha-256,
 * 5 sha-384, 6 sha-512; 0 = none): over the signed entity when signing, else over the inner
 * entity when compressing or encrypting, else over the payload alone. encode does all the work at
 * once, so the MIC is known as soon as it returns.
 */
public class SmimeProcessor
{
   private String encryptionAlgorithm = "3DES";
   private Vector recipientCertificates = new Vector();
   private KeyCertificate signingCertificate = null;
   private boolean binarySignature = false;
   private String signatureAlgorithm = "";

   private byte[] mic = null;
   private int micAlgorithm = 0;
   private String headerText = "";

   public SmimeProcessor(Object config)
   {
   }

   /**
    * The encryption algorithm, a name AlgorithmOid knows: 3DES (the default), DES, AES (128 bits),
    * AESCBC128, AESCBC192, AESCBC256, RC2 (128 bits), RC2CBC40, RC2CBC64, RC2CBC128.
    */
   public String getEncryptionAlgorithm()
   {
      return encryptionAlgorithm;
   }

   public void setEncryptionAlgorithm(String value)
   {
      encryptionAlgorithm = value == null ? "" : value;
   }

   /**
    * The certificates (KeyCertificate) the content is encrypted for.
    */
   public Vector getRecipientCertificates()
   {
      return recipientCertificates;
   }

   public KeyCertificate getSigningCertificate()
   {
      return signingCertificate;
   }

   public void setSigningCertificate(KeyCertificate certificate)
   {
      signingCertificate = certificate;
   }

   public void setBinarySignature(boolean value)
   {
      binarySignature = value;
   }

   /**
    * The hash of the signature: sha1, md5, sha-224, sha-256, sha-384, sha-512.
    */
   public void setSignatureAlgorithm(String algorithm)
   {
      signatureAlgorithm = algorithm == null ? "" : algorithm.toLowerCase();
   }

   /**
    * The MIC of the last encode (base64 text), or null.
    */
   public byte[] getMic()
   {
      return mic;
   }

   /**
    * The headers of the outermost layer of the last encode.
    */
   public String getHeaderText()
   {
      return headerText;
   }

   /**
    * The name of a MIC algorithm code, as AS2 writes it; "" for 0.
    */
   public static String micAlgorithmName(int code)
   {
      switch (code)
      {
         case 1: return "sha1";
         case 2: return "md5";
         case 3: return "sha-224";
         case 4: return "sha-256";
         case 5: return "sha-384";
         case 6: return "sha-512";
         default: return "";
      }
   }

   /**
    * Encodes the payload and returns the body to send. innerHeaders are the headers of the
    * payload's MIME entity; the blank line after them is added here. All layers are binary, so
    * binary changes nothing.
    */
   public InputStream encode(InputStream payload, boolean encrypt, boolean compress, boolean sign,
         String innerHeaders, boolean binary, int micAlgorithm) throws AS2Exception
   {
      this.mic = null;
      this.micAlgorithm = micAlgorithm;
      this.headerText = "";

      try
      {
         byte[] content = payload.readAllBytes();
         payload.close();

         if (!encrypt && !compress && !sign)
         {
            setMic(content);
            return new ByteArrayInputStream(content);
         }

         String headers = innerHeaders == null ? "" : innerHeaders;
         while (headers.endsWith("\r\n"))
            headers = headers.substring(0, headers.length() - 2);
         if (headers.length() > 0)
            headers += "\r\n";

         byte[] entity = join(headers, content);

         if (!sign)
            setMic(entity);

         if (compress)
         {
            content = new CMSCompressedDataGenerator().generate(new CMSProcessableByteArray(entity), new ZlibCompressor()).getEncoded();
            headers = layerHeaders("application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"", "smime.p7z");
            entity = join(headers, content);
         }

         if (sign)
         {
            setMic(entity);

            String hash = signatureAlgorithm.length() > 0 ? signatureAlgorithm : (micAlgorithm != 0 ? micAlgorithmName(micAlgorithm) : "sha1");
            SmimeSigner signer = new SmimeSigner(null, null);
            signer.setSigningCert(signingCertificate);
            signer.setHashAlgorithm(hash);
            signer.setBinarySignature(binarySignature);
            signer.setHeaders(headers);
            signer.setContent(content);
            signer.sign();

            content = signer.getBytes();
            headers = signer.getHeaders();
            entity = join(headers, content);
         }

         if (encrypt)
         {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            for (int i = 0; i < recipientCertificates.size(); i++)
            {
               KeyCertificate recipient = (KeyCertificate) recipientCertificates.elementAt(i);
               generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient.getCertificate()).setProvider(EnvelopeDecryptor.PROVIDER));
            }
            content = generator.generate(new CMSProcessableByteArray(entity), contentEncryptor()).getEncoded();
            headers = layerHeaders("application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"", "smime.p7m");
         }

         // The outermost headers go out as HTTP headers, where the body is binary as it is.
         Vector fields = new Vector();
         HeaderList.parseInto(fields, headers);
         HeaderParam transferEncoding = null;
         for (int i = 0; i < fields.size(); i++)
         {
            if (((HeaderParam) fields.elementAt(i)).matchesName("Content-Transfer-Encoding"))
               transferEncoding = (HeaderParam) fields.elementAt(i);
         }
         fields.remove(transferEncoding);
         headerText = HeaderList.format(fields);

         return new ByteArrayInputStream(content);
      }
      catch (AS2Exception e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new AS2Exception(e, 220, "Unable to encode the message: " + AS2Exception.describe(e));
      }
   }

   // The headers of a binary application/pkcs7-mime layer.
   private static String layerHeaders(String contentType, String fileName)
   {
      return HeaderList.format("Content-Type", contentType)
            + HeaderList.format("Content-Transfer-Encoding", "binary")
            + HeaderList.format("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
   }

   // A MIME entity: the header lines, a blank line, the body.
   private static byte[] join(String headers, byte[] body) throws IOException
   {
      ByteArrayOutputStream entity = new ByteArrayOutputStream();
      entity.write(StringBytes.getBytes(headers + "\r\n"));
      entity.write(body);
      return entity.toByteArray();
   }

   private void setMic(byte[] data) throws AS2Exception
   {
      if (micAlgorithm != 0)
      {
         Digester digester = new Digester(micAlgorithmName(micAlgorithm));
         digester.init();
         digester.update(data);
         mic = StringBytes.encode(digester.finish(), false);
      }
   }

   private org.bouncycastle.operator.OutputEncryptor contentEncryptor() throws Exception
   {
      String name = encryptionAlgorithm.toUpperCase();
      String oid = AlgorithmOid.oidFor(name);
      if (oid.equals(name))
         throw new AS2Exception(511, "Unsupported encryption algorithm: " + encryptionAlgorithm);

      JceCMSContentEncryptorBuilder builder;
      if (name.startsWith("RC2"))
      {
         int bits = name.startsWith("RC2CBC") && name.length() > 6 ? Integer.parseInt(name.substring(6)) : 128;
         builder = new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(oid), bits);
      }
      else
      {
         builder = new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(oid));
      }
      return builder.setProvider(EnvelopeDecryptor.PROVIDER).build();
   }

   /**
    * Writes what an asynchronous MDN is checked against, the MIC of the last encode and the MDN
    * options, to the file dir/id.
    */
   public void saveAsyncInfo(String dir, String mdnOptions, String id) throws AS2Exception
   {
      String micText = mic == null ? "" : StringBytes.toText(mic) + ", " + micAlgorithmName(micAlgorithm);
      String xml = "<AsyncMDNVerificationData>\n"
            + "<OriginalContentMIC>" + micText + "</OriginalContentMIC>\n"
            + "<OriginalMDNOptions>" + mdnOptions + "</OriginalMDNOptions>\n"
            + "</AsyncMDNVerificationData>\n";

      File file = new File(dir, id);
      try
      {
         FileOutputStream out = new FileOutputStream(file, false);
         try
         {
            out.write(StringBytes.getUtf8Bytes(xml));
         }
         finally
         {
            out.close();
         }
      }
      catch (IOException e)
      {
         throw new AS2Exception(e, 614, "Unable to write " + file.getPath() + ": " + AS2Exception.describe(e));
      }
   }
}
