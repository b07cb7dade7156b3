/*
 * Builds an S/MIME body and its headers from an input stream. process reads the whole input and
 * prefixes any inner headers. It then signs the CRLF-canonical entity through sign and, when
 * asked, envelopes the signed or plain entity through envelope. Each step gives a header block and
 * a body, and the headers of the last step are kept for getHeaders. The setters only fill fields
 * that sign and envelope read when they run, so they take effect only if called before process.
 * Both CMS steps pass one shared Bouncy Castle provider explicitly.
 */
package RalviVio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes S/MIME bodies (RFC 8551) with CMS (the Bouncy Castle library): a MIME entity (the inner
 * headers and the data) signed as multipart/signed (detached) or as signed-data, enveloped for
 * the recipients, or signed and then enveloped. getHeaders gives the headers of the result.
 */
class EncryptionProcessor {
  /**
   * One provider instance passed to each builder through setProvider.
   */
  static final Provider BC = new BouncyCastleProvider();
  /**
   * Maps digest names to the micalg tokens of a multipart/signed header, so SHA256 becomes
   * "sha-256".
   */
  private static final Map<String, String> MICALG = Map.of("MD5", "md5", "SHA1", "sha-1", "SHA224", "sha-224",
      "SHA256", "sha-256", "SHA384", "sha-384", "SHA512", "sha-512");
  private final Object context;
  /**
   * The default content cipher is the OID OidMapper gives for 3DES.
   */
  private String cipherAlgorithm = OidMapper.toOid("3DES");
  private int keySize;
  private Vector recipients = new Vector();
  private boolean useOAEP;
  private String oaepRsaHashAlgorithm = "sha256";
  private String oaepMgf1HashAlgorithm = "";
  private String oaepParams = "";
  private boolean useOldRSA = true;
  private boolean usePSS;
  private boolean noB64Encoding;
  private Certificate signingId;
  private Certificate decryptionId;
  private boolean dataSigned = true;
  private boolean generateSignatureTimestamp = true;
  private String digestAlgorithm = OidMapper.toOid("SHA256");
  private boolean detached = true;
  private boolean signedDataOnly;
  private boolean wrapDigestInfo = true;
  private String headers = "";

  EncryptionProcessor(Object context) {
    this.context = context;
  }

  void setCipherAlgorithm(String oid) {
    cipherAlgorithm = oid;
  }

  /** The key size of a cipher whose identifier leaves it open (RC2); 0 for its default. */
  void setKeySize(int bits) {
    keySize = bits;
  }

  void setRecipients(Vector certificates) {
    recipients = certificates;
  }

  void setUseOAEP(boolean value) {
    useOAEP = value;
  }

  void setOaepRsaHashAlgorithm(String value) {
    oaepRsaHashAlgorithm = value;
  }

  void setOaepMgf1HashAlgorithm(String value) {
    oaepMgf1HashAlgorithm = value;
  }

  /** The OAEP label, as text. */
  void setOaepParams(String value) {
    oaepParams = value;
  }

  /** RSA keys are used with PKCS#1 v1.5 unless OAEP or PSS is asked for. */
  void setUseOldRSA(boolean value) {
    useOldRSA = value;
  }

  void setUsePSS(boolean value) {
    usePSS = value;
  }

  void setNoB64Encoding(boolean value) {
    noB64Encoding = value;
  }

  void setSigningId(Certificate value) {
    signingId = value;
  }

  /** The id the sender decrypts its own messages with; not needed to make one. */
  void setDecryptionId(Certificate value) {
    decryptionId = value;
  }

  /** Whether the data is signed; a message asked to be signed is always signed. */
  void setDataSigned(boolean value) {
    dataSigned = value;
  }

  /** Whether the signature carries its signing time. */
  void setGenerateSignatureTimestamp(boolean value) {
    generateSignatureTimestamp = value;
  }

  void setDigestAlgorithm(String oid) {
    digestAlgorithm = oid;
  }

  void setDetached(boolean value) {
    detached = value;
  }

  /** The signed data goes as signed-data (the content inside) rather than multipart/signed. */
  void setSignedDataOnly(boolean value) {
    signedDataOnly = value;
  }

  /** Signatures sign a DigestInfo (PKCS#1), as the JDK's RSA signatures do. */
  void setWrapDigestInfo(boolean value) {
    wrapDigestInfo = value;
  }

  String getHeaders() {
    return headers;
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  /** Line ends as CRLF, as signed MIME text must have them. */
  static byte[] canonical(byte[] data) {
    // Only a LF with no CR before it is replaced, so "a\nb\r\nc" becomes "a\r\nb\r\nc"; ISO-8859-1
    // maps each byte to one char, so no other byte changes.
    return bytes(new String(data, StandardCharsets.ISO_8859_1).replaceAll("(?<!\r)\n", "\r\n"));
  }

  /**
   * Protects the input: the entity is the inner headers (when given) and the input; it is signed
   * when sign is set and then enveloped when encrypt is set. Gives the body; the headers are
   * kept for getHeaders.
   */
  InputStream process(InputStream input, boolean encrypt, boolean unused, boolean sign, String innerHeaders,
      boolean base64, int flags) {
    // The caller's base64 choice is overridden to binary when noB64Encoding is set.
    boolean b64 = base64 && !noB64Encoding;
    try {
      byte[] data = input.readAllBytes();
      // The CRLF added after the inner headers makes the blank line that ends them when the
      // headers already end in CRLF.
      byte[] entity = innerHeaders == null || innerHeaders.isEmpty() ? data : concat(bytes(innerHeaders + "\r\n"), data);
      String[] result = null;
      if (sign) {
        // The signed result's headers and body are joined to form the entity, so that enveloping
        // after signing protects the whole signed message.
        result = sign(canonical(entity), b64);
        entity = concat(bytes(result[0]), bytes(result[1]));
      }
      if (encrypt) {
        result = envelope(entity, b64);
      }
      // Headers come from the last step that ran, and its header block already ends with the blank
      // line.
      headers = "MIME-Version: 1.0\r\n" + result[0];
      return new ByteArrayInputStream(bytes(result[1]));
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      throw new ApiException(220, "Unable to encrypt stream (" + ExceptionUtils.getMessage(e) + ").");
    }
  }

  private static String transfer(byte[] der, boolean base64) {
    // The MIME encoder breaks lines with CRLF and a final CRLF is added; binary output goes out as
    // Latin-1 text so each byte survives.
    return base64 ? Base64.getMimeEncoder().encodeToString(der) + "\r\n" : new String(der, StandardCharsets.ISO_8859_1);
  }

  private static String pkcs7Mime(String type, boolean base64) {
    return "Content-Type: application/pkcs7-mime; smime-type=" + type + "; name=\"smime.p7m\"\r\n"
        + "Content-Transfer-Encoding: " + (base64 ? "base64" : "binary") + "\r\n"
        + "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";
  }

  /** The headers (with their blank line) and body of the signed entity. */
  private String[] sign(byte[] entity, boolean base64) throws Exception {
    // Signing needs a certificate that carries its private key, otherwise error 222.
    if (signingId == null || !signingId.hasPrivateKey()) {
      throw new ApiException(222, "No digital id was specified.");
    }
    String digest = OidMapper.toName(digestAlgorithm);
    String keyAlgorithm = signingId.getPrivateKey().getAlgorithm();
    // The JCA name joins digest and key type: with toName giving "SHA256", an RSA key makes
    // "SHA256withRSA", or "SHA256withRSAandMGF1" with PSS; an EC key makes "SHA256withECDSA", and
    // any other key algorithm is appended as it is.
    String algorithm = digest + "with" + ("RSA".equals(keyAlgorithm) ? usePSS ? "RSAandMGF1" : "RSA"
        : "EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
    ContentSigner signer = new JcaContentSignerBuilder(algorithm).setProvider(BC).build(signingId.getPrivateKey());
    SMIMECapabilityVector capabilities = new SMIMECapabilityVector();
    // The capabilities attribute lists the ciphers in order of preference, AES-256 first and 3DES
    // last.
    for (String c : new String[] { "AESCBC256", "AESCBC192", "AESCBC128", "3DES" }) {
      capabilities.addCapability(new ASN1ObjectIdentifier(OidMapper.toOid(c)));
    }
    ASN1EncodableVector attributes = new ASN1EncodableVector();
    attributes.add(new SMIMECapabilitiesAttribute(capabilities));
    DefaultSignedAttributeTableGenerator table = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes));
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
        .setProvider(BC).build()).setSignedAttributeGenerator(parameters -> {
          AttributeTable t = table.getAttributes(parameters);
          return generateSignatureTimestamp ? t : t.remove(CMSAttributes.signingTime);
        }).build(signer, signingId.getCertificate()));
    // The signer's certificate goes into the SignedData, so a reader can check the signature
    // without having it beforehand.
    generator.addCertificates(new JcaCertStore(List.of(signingId.getCertificate())));
    // The content is encapsulated when detached is off or signedDataOnly is set, and then the
    // result is application/pkcs7-mime signed-data instead of multipart/signed.
    boolean opaque = !detached || signedDataOnly;
    CMSSignedData signed = generator.generate(new CMSProcessableByteArray(entity), opaque);
    if (opaque) {
      return new String[] { pkcs7Mime("signed-data", base64), transfer(signed.getEncoded(), base64) };
    }
    // A random UUID without its hyphens makes a boundary that is unlikely to appear inside the
    // entity.
    String boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
    String head = "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=\""
        + MICALG.getOrDefault(digest, digest.toLowerCase()) + "\"; boundary=\"" + boundary + "\"\r\n\r\n";
    // The first part is the canonical entity exactly as signed; the signature part is always
    // base64, whatever the base64 argument says.
    String body = "This is an S/MIME signed message\r\n\r\n--" + boundary + "\r\n"
        + new String(entity, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "\r\n"
        + "Content-Type: application/pkcs7-signature; name=\"smime.p7s\"\r\n"
        + "Content-Transfer-Encoding: base64\r\n"
        + "Content-Disposition: attachment; filename=\"smime.p7s\"\r\n\r\n"
        + transfer(signed.getEncoded(), true) + "\r\n--" + boundary + "--\r\n";
    return new String[] { head, body };
  }

  private static String jdkHash(String name) {
    // Gives the JDK's hash names: "sha256" becomes "SHA-256", "SHA1" becomes "SHA-1", and a name
    // without digits such as "md5" is only upper-cased.
    return name.toUpperCase().replaceFirst("^SHA-?(\\d+)$", "SHA-$1");
  }

  /** The headers (with their blank line) and body of the entity enveloped for the recipients. */
  private String[] envelope(byte[] entity, boolean base64) throws Exception {
    CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
    int count = 0;
    for (Object o : recipients) {
      Certificate c = (Certificate) o;
      // A recipient whose certificate has an empty encoding is skipped and not counted, so a list
      // of only such entries gives error 199.
      if (c.getEncoded().length == 0) {
        continue;
      }
      count++;
      if (useOAEP) {
        String hash = jdkHash(oaepRsaHashAlgorithm);
        // With no MGF1 hash set, the mask function uses the same hash as OAEP.
        String mgf = oaepMgf1HashAlgorithm.isEmpty() ? hash : jdkHash(oaepMgf1HashAlgorithm);
        // An empty label gives the default empty PSource; otherwise the label text's Latin-1 bytes
        // are used.
        OAEPParameterSpec spec = new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(mgf),
            oaepParams.isEmpty() ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(bytes(oaepParams)));
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c.getCertificate(),
            new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, spec))
            .setProvider(BC));
      } else {
        // Without OAEP the key transport algorithm is taken from the recipient certificate's
        // public key.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c.getCertificate()).setProvider(BC));
      }
    }
    if (count == 0) {
      throw new ApiException(199, "An encryption certificate was not specified.");
    }
    ASN1ObjectIdentifier cipher = new ASN1ObjectIdentifier(cipherAlgorithm);
    // The key size is used only for the RC2 OID and only when it is above 0; every other cipher
    // takes the size its OID implies.
    JceCMSContentEncryptorBuilder encryptor = keySize > 0 && cipherAlgorithm.equals(OidMapper.toOid("RC2CBC128"))
        ? new JceCMSContentEncryptorBuilder(cipher, keySize) : new JceCMSContentEncryptorBuilder(cipher);
    CMSEnvelopedData enveloped = generator.generate(new CMSProcessableByteArray(entity), encryptor.setProvider(BC).build());
    return new String[] { pkcs7Mime("enveloped-data", base64), transfer(enveloped.getEncoded(), base64) };
  }
}
