package RalviVio;

/**
 * The state of one message of the counter-mode cipher with GF(2^128) hash (GcmMode): the AES
 * round keys and rounds (set before GcmMode.init), the hash tables, counters and buffered block.
 */
public class GcmState {
  public int[] roundKeys;
  public int rounds;
  public byte[] hash;
  public byte[] counter;
  public byte[] initialCounter;
  public byte[] buffer;
  public int position;
  public int phase;
  public int blocksLeft;
  public boolean directCounter;
  public long headerBits;
  public long dataBits;
  public long[] tableLow;
  public long[] tableHigh;
  public Object attachment;
}
