package RalviVio;

/**
 * A block cipher engine whose subclass gives only the forward block function (processBlock): it
 * serves the modes that run that function in both directions (CFB, OFB, CTR) and encryption in
 * ECB and CBC. The flags record that the subclass has taken its key and IV.
 */
abstract class BlockCipherBase extends CryptoBase {
  protected boolean keyInitialized;
  protected boolean ivInitialized;
  protected boolean keySet;
  protected boolean ivSet;

  BlockCipherBase(byte[] iv, int blockSize, int ivSize, int mode, int padding) {
    super(iv, blockSize, ivSize, mode, padding);
  }

  /** Runs the block function on block in place. */
  protected abstract void processBlock() throws Exception;

  @Override
  protected void transform() throws Exception {
    processBlock();
  }
}
