/*
 * Adapts the AES key schedule to a 16-byte block cipher: the key is expanded once at construction,
 * and each processBlock call encrypts the current block in place.
 */
package RalviVio;

class AesBlockCipher extends BlockCipherBase
{
    private int[] roundKeys;
    private int roundCount;
    
    AesBlockCipher(final byte[] key, final byte[] iv, final int mode, final int padding) {
        super(iv, 16, 16, mode, padding);
        this.roundKeys = new int[64];
        this.roundCount = 10;
        // expandKey fills roundKeys and returns the round count, which replaces the initial 10.
        this.roundCount = AesKeySchedule.expandKey(key, this.roundKeys, new int[64]);
        this.keySet = true;
        this.ivSet = true;
    }
    
    @Override
    protected void processBlock() throws Exception {
        AesKeySchedule.encryptBlock(this.block, this.roundKeys, this.roundCount);
    }
}
