package RalviVio;

class TeaBlockCipher extends BlockCipherBase {
  private int[] keyWords;
  private int roundCount;

  /**
   * The key is expanded once into four entries that every block reuses. roundCount ends as the
   * caller's value, and both ready flags are set here.
   */
  TeaBlockCipher(byte[] key, byte[] iv, int mode, int padding, int roundCount) {
    super(iv, 8, 8, mode, padding);
    this.keyWords = new int[4];
    this.roundCount = 32;
    Tea.loadKey(key, keyWords);
    this.roundCount = roundCount;
    keyInitialized = true;
    ivInitialized = true;
  }

  /**
   * Transforms the current block with the expanded key.
   */
  @Override
  protected void processBlock() throws Exception {
    Tea.encipher(block, keyWords, roundCount);
  }
}
