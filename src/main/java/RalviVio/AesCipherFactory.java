/*
 * Sets AES defaults of 128-bit blocks and IVs, a 256-bit key, and mode and padding 1. It builds
 * encryptor and decryptor engines from these settings and fills keys and IVs with random bytes.
 */
package RalviVio;

public class AesCipherFactory extends AbstractAesFactory
{
    public AesCipherFactory() {
        // Legal key sizes run from 128 to 256 bits in steps of 64, so 128, 192 and 256.
        super.legalKeySizes = new SizeRange[] { new SizeRange(128, 256, 64) };
        super.legalBlockSizes = new SizeRange[] { new SizeRange(128, 128, 0) };
        super.blockSize = 128;
        super.ivSize = 128;
        super.keySize = 256;
        super.mode = 1;
        super.paddingMode = 1;
    }
    
    @Override
    public void generateKey() throws CryptoException {
        // Sizes are kept in bits, so 256 / 8 gives a 32-byte key and the 128-bit IV gives 16
        // bytes.
        final byte[] key = RandomBytes.generate(super.keySize / 8);
        this.setKey(key);
    }
    
    @Override
    public void generateIv() throws CryptoException {
        final byte[] iv = RandomBytes.generate(super.ivSize / 8);
        this.setIv(iv);
    }
    
    @Override
    public CipherEngine createEncryptor(final byte[] key, final byte[] iv) throws CryptoException {
        // mode and paddingMode are read at each call, so engines follow the factory's current
        // settings.
        return new AesEncryptor(key, iv, super.mode, super.paddingMode);
    }
    
    @Override
    public CipherEngine createDecryptor(final byte[] key, final byte[] iv) throws CryptoException {
        return new AesDecryptor(key, iv, super.mode, super.paddingMode);
    }
}
