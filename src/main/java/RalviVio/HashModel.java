/*
 * Keeps three int state tables: 1024 entries, 65536 entries, and a size derived from the
 * constructor argument. update hashes four bytes into one index per table. The get methods then
 * read at those indexes, and setState writes one value to all three, so update must run first.
 */
package RalviVio;

final class HashModel extends BaseModel {

  private final int[] table1;
  private final int[] table2;
  private final int[] table3;
  private final int mask;

  private int index1 = 0;
  private int index2 = 0;
  private int index3 = 0;

  /**
   * Rounds to a power of two no smaller than 65536, so mask keeps the low bits. For example, 1000
   * gives 65536.
   */
  static int nextPowerOfTwo(int value) {
    value--;
    value |= value >>> 1;
    value |= value >>> 2;
    value |= value >>> 4;
    value |= value >>> 8;
    value = (value >>> 1) | 0xFFFF;
    if (value > (1 << 24)) {
      value >>>= 1;
    }
    return value + 1;
  }

  HashModel(int size) {
    table1 = new int[1024];
    table2 = new int[65536];
    size = nextPowerOfTwo(size);
    table3 = new int[size];
    mask = size - 1;
  }

  /**
   * Reads buffer[position] through buffer[position + 3], so four bytes must exist from position.
   */
  void update(byte[] buffer, int position) {
    int hash = hashTable[buffer[position] & 255] ^ (buffer[position + 1] & 255);
    index1 = hash & 1023;
    hash = hash ^ (buffer[position + 2] & 255) << 8;
    index2 = hash  & 65535;
    hash = hash ^ (hashTable[buffer[position + 3] & 255] << 5);
    index3 = hash & mask;
  }

  int getState1() {
    return table1[index1];
  }

  int getState2() {
    return table2[index2];
  }

  int getState3() {
    return table3[index3];
  }

  void setState(int state) {
    table1[index1] = state;
    table2[index2] = state;
    table3[index3] = state;
  }

  void reset(int state) {
    ArrayUtils.fill(table1, state);
    ArrayUtils.fill(table2, state);
    ArrayUtils.fill(table3, state);
  }
}
