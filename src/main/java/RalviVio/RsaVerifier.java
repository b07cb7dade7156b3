/*
 * Setters collect the algorithm, certificate, signature and data, and verify checks them through
 * java.security.Signature, turning every failure into false.
 */
package RalviVio;

/**
 * Checks an RSA signature (PKCS#1 v1.5) of data with the public key of a certificate; algorithm
 * 0 is SHA-1, 2 SHA-256.
 */
public class RsaVerifier {
  protected int algorithm;
  protected Certificate certificate;
  protected byte[] signature;
  protected byte[] data;

  public RsaVerifier(Object owner, Object context) {
  }

  public void setAlgorithm(int value) {
    algorithm = value;
  }

  public void setCertificate(Certificate value) {
    certificate = value;
  }

  public void setSignature(byte[] value) {
    signature = value;
  }

  public void setData(byte[] value) {
    data = value;
  }

  /**
   * Any algorithm value other than 2, not only 0, selects SHA1withRSA.
   */
  protected String name() {
    return (algorithm == 2 ? "SHA256" : "SHA1") + "withRSA";
  }

  protected byte[] signatureBytes() {
    return signature;
  }

  public boolean verify() {
    try {
      java.security.Signature s = java.security.Signature.getInstance(name());
      s.initVerify(certificate.getPublicKey());
      s.update(data);
      return s.verify(signatureBytes());
    } catch (Exception e) {
      return false;
    }
  }
}
