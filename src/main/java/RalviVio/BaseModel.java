package RalviVio;

/**
 * The base of the match-finder hashes of the compressor (HashModel): the CRC-32 table
 * (polynomial 0xEDB88320) that spreads a byte over the hash.
 */
abstract class BaseModel {
  protected static final int[] hashTable = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      int r = i;
      for (int k = 0; k < 8; k++) {
        r = (r & 1) != 0 ? (r >>> 1) ^ 0xEDB88320 : r >>> 1;
      }
      hashTable[i] = r;
    }
  }
}
