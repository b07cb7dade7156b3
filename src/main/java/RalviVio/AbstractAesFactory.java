package RalviVio;

/**
 * The base of the AES algorithm object: a symmetric algorithm with an IV size and a mode, whose
 * keys and IVs are made by generateKey and generateIv and whose encryptors are made for a key and
 * IV.
 */
public abstract class AbstractAesFactory extends SymmetricCipher {
  protected int ivSize;
  protected int mode;

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIv() throws CryptoException;

  public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException;

  @Override
  public void setIv(byte[] value) throws CryptoException {
    try {
      super.setIv(value);
    } catch (CryptoException e) {
      throw new CryptoException(e.getMessage());
    }
  }

  @Override
  public void initializeKeys() throws CryptoException {
    generateKey();
  }

  @Override
  public void initializeIv() throws CryptoException {
    generateIv();
  }

  @Override
  public CryptoTransform buildEncryptor(byte[] iv, byte[] key) throws CryptoException {
    return createEncryptor(key, iv);
  }

  @Override
  public CryptoTransform buildDecryptor(byte[] iv, byte[] key) throws CryptoException {
    return createDecryptor(key, iv);
  }
}
