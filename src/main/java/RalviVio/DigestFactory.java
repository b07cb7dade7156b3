package RalviVio;

/**
 * A digest by its name: those of HashBase.forName, the others the JDK or Bouncy Castle has (SHA224,
 * MD2, MD4, RIPEMD160), and MD5SHA1 (MD5 and SHA-1 side by side).
 */
final class DigestFactory {
  private DigestFactory() {
  }

  static HashBase createDigest(String name) throws CryptoException {
    try {
      return HashBase.forName(name);
    } catch (CryptoException e) {
      if (!"MD5SHA1".equalsIgnoreCase(name)) {
        return new DigestAlgorithm(name, null);
      }
    }
    HashBase md5 = new Md5Hash();
    HashBase sha1 = new Sha1Hash();
    return new HashBase() {
      @Override
      public void reset() throws CryptoException {
        md5.reset();
        sha1.reset();
      }

      @Override
      protected void processBlock(byte[] buf, int offset, int len) throws CryptoException {
        md5.processBlock(buf, offset, len);
        sha1.processBlock(buf, offset, len);
      }

      @Override
      protected byte[] finishDigest() throws CryptoException {
        byte[] a = md5.finishDigest();
        byte[] b = sha1.finishDigest();
        byte[] both = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
      }
    };
  }
}
