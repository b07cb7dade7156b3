package RalviVio;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block function over a key schedule. The schedule keeps the key's own words (the first
 * words of the AES key expansion, big-endian); the rounds run in the JDK's AES.
 */
final class AesKeySchedule {
  /** The cipher of the key last used on this thread: the hash and counter modes call per block. */
  private static final ThreadLocal<Object[]> LAST = new ThreadLocal<Object[]>();

  private AesKeySchedule() {
  }

  /** Fills the encryption and decryption schedules for the key; gives the rounds (10, 12, 14). */
  static int expandKey(byte[] key, int[] enc, int[] dec) {
    for (int i = 0; i < key.length / 4; i++) {
      enc[i] = dec[i] = (key[4 * i] & 255) << 24 | (key[4 * i + 1] & 255) << 16 | (key[4 * i + 2] & 255) << 8
          | key[4 * i + 3] & 255;
    }
    return key.length / 4 + 6;
  }

  /** Encrypts the 16-byte block in place. */
  static void encryptBlock(byte[] block, int[] roundKeys, int rounds) {
    byte[] key = new byte[(rounds - 6) * 4];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) (roundKeys[i / 4] >>> (24 - 8 * (i % 4)));
    }
    try {
      Object[] last = LAST.get();
      if (last == null || !Arrays.equals((byte[]) last[0], key)) {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        LAST.set(last = new Object[] { key, cipher });
      }
      ((Cipher) last[1]).doFinal(block, 0, 16, block, 0);
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }
}
