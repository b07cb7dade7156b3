package RalviVio;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * An X.509 certificate, with its private key when one comes with it: made from DER, or from PEM
 * that holds the certificate and may hold its (unencrypted) private key. As a DER element it
 * reads and writes the certificate.
 */
public class Certificate extends ChoiceBase {
  private X509Certificate certificate;
  private PrivateKey privateKey;
  /** The public key of a signer known by its key value alone (no certificate). */
  java.security.PublicKey publicKey;

  public Certificate() {
    tag = 0x30;
  }

  public Certificate(byte[] data) {
    this();
    try {
      String text = new String(data, StandardCharsets.ISO_8859_1);
      if (!text.contains("-----BEGIN")) {
        certificate = parse(data);
        return;
      }
      try (PEMParser pem = new PEMParser(new StringReader(text))) {
        JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
        for (Object o = pem.readObject(); o != null; o = pem.readObject()) {
          if (o instanceof X509CertificateHolder && certificate == null) {
            certificate = parse(((X509CertificateHolder) o).getEncoded());
          } else if (o instanceof PrivateKeyInfo) {
            privateKey = keys.getPrivateKey((PrivateKeyInfo) o);
          } else if (o instanceof PEMKeyPair) {
            privateKey = keys.getKeyPair((PEMKeyPair) o).getPrivate();
          }
        }
      }
    } catch (Exception e) {
      throw new AuthException(0, "The certificate cannot be read: " + ExceptionUtils.getMessage(e));
    }
    if (certificate == null) {
      throw new AuthException(0, "The data holds no certificate.");
    }
  }

  private static X509Certificate parse(byte[] der) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /** The public key: the certificate's, or the key value given. */
  public java.security.PublicKey getPublicKey() {
    return certificate != null ? certificate.getPublicKey() : publicKey;
  }

  /**
   * The certificate as the KeyInfo of an XML signature: its X509Data, base64 in lines of 76 when
   * lineBreaks is set.
   */
  public String getEncoded(boolean lineBreaks) {
    return "<X509Data><X509Certificate>" + ByteUtil.toText(ByteUtil.encode(getEncoded(), lineBreaks))
        + "</X509Certificate></X509Data>";
  }

  public boolean hasPrivateKey() {
    return privateKey != null;
  }

  /** The DER of the certificate; empty for none. */
  public byte[] getEncoded() {
    try {
      return certificate == null ? new byte[0] : certificate.getEncoded();
    } catch (Exception e) {
      throw new AuthException(e);
    }
  }

  @Override
  public int decode(byte[] bytes, int pos) {
    int end = super.decode(bytes, pos);
    failed = !decoded;
    if (decoded) {
      try {
        certificate = parse(encoding);
      } catch (Exception e) {
        failed = true;
      }
    }
    return end;
  }

  @Override
  public void encode(CodecBuffer out) {
    out.write(getEncoded());
  }
}
