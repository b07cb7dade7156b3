package RalviVio;

import java.util.Arrays;

/**
 * A block cipher run over whole data: the subclass transforms the current block in place
 * (transform), and this base chains the blocks by the mode from the IV and pads the data.
 * Modes: 1 ECB and 2 CBC encrypt, 3 ECB and 4 CBC decrypt (the subclass runs its inverse
 * transform for these), 5 CFB encrypt, 6 CFB decrypt, 7 OFB and 8 CTR (these run only the
 * forward transform). In ECB and CBC, a nonzero padding pads the data as PKCS#7.
 */
abstract class CryptoBase {
  protected final int blockSize;
  protected int mode;
  protected boolean usePadding;
  protected boolean useIv;
  protected byte[] block;
  private final byte[] iv;

  CryptoBase(byte[] iv, int blockSize, int ivSize, int mode, int padding) {
    this.blockSize = blockSize;
    this.iv = iv == null ? new byte[ivSize] : Arrays.copyOf(iv, ivSize);
    this.mode = mode;
    this.usePadding = padding != 0;
    this.useIv = iv != null;
    this.block = new byte[blockSize];
  }

  /** Transforms block in place. */
  protected abstract void transform() throws Exception;

  /** Encrypts or decrypts the data in the mode; gives the result. */
  public byte[] process(byte[] data) throws Exception {
    boolean blockMode = mode <= 4;
    if (blockMode && usePadding && mode <= 2) {
      int pad = blockSize - data.length % blockSize;
      data = Arrays.copyOf(data, data.length + pad);
      Arrays.fill(data, data.length - pad, data.length, (byte) pad);
    }
    if (blockMode && data.length % blockSize != 0) {
      throw new CryptoException("The data is not a whole number of blocks.");
    }
    byte[] out = new byte[data.length];
    byte[] chain = useIv ? iv.clone() : new byte[blockSize];
    for (int off = 0; off < data.length; off += blockSize) {
      int n = Math.min(blockSize, data.length - off);
      if (blockMode) {
        System.arraycopy(data, off, block, 0, blockSize);
        for (int i = 0; mode == 2 && i < blockSize; i++) {
          block[i] ^= chain[i];
        }
        transform();
        for (int i = 0; mode == 4 && i < blockSize; i++) {
          block[i] ^= chain[i];
        }
        System.arraycopy(block, 0, out, off, blockSize);
        System.arraycopy(mode == 2 ? out : data, off, chain, 0, blockSize);
      } else {
        System.arraycopy(chain, 0, block, 0, blockSize);
        transform();
        for (int i = 0; i < n; i++) {
          out[off + i] = (byte) (data[off + i] ^ block[i]);
        }
        if (mode == 5 || mode == 6) {
          System.arraycopy(mode == 5 ? out : data, off, chain, 0, n);
        } else if (mode == 7) {
          System.arraycopy(block, 0, chain, 0, blockSize);
        } else {
          for (int i = blockSize - 1; i >= 0 && ++chain[i] == 0; i--) {
          }
        }
      }
    }
    if (blockMode && usePadding && mode >= 3) {
      int pad = out.length == 0 ? 0 : out[out.length - 1] & 255;
      for (int i = 1; pad >= 1 && pad <= Math.min(blockSize, out.length) && i < pad; i++) {
        pad = out[out.length - 1 - i] == out[out.length - 1] ? pad : 0;
      }
      if (pad < 1 || pad > blockSize || pad > out.length) {
        throw new CryptoException("The padding of the data is not valid.");
      }
      out = Arrays.copyOf(out, out.length - pad);
    }
    return out;
  }
}
