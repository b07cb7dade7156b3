package RalviVio;

class CipherStreamBlock extends BlockCipherBase {
  private int[] rounds;
  private int keyBits;

  /**
   * The key is expanded once into four entries that every block reuses. keyBits ends as the
   * caller's value, and both ready flags are set here.
   */
  CipherStreamBlock(byte[] key, byte[] IV, int cipherIndex, int streamIndex, int keyBits) {
    super(IV, 8, 8, cipherIndex, streamIndex);
    this.rounds = new int[4];
    this.keyBits = 32;
    Xtea.loadKey(key, rounds);
    this.keyBits = keyBits;
    keyInitialized = true;
    ivInitialized = true;
  }

  /**
   * Transforms the current block with the expanded key.
   */
  @Override
  protected void processBlock() throws Exception {
    Xtea.encipher(block, rounds, keyBits);
  }
}
