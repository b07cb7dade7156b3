package RalviVio;

/**
 * A canonical DEFLATE Huffman code (codes of at most 15 bits) built from the code length of each
 * symbol (0 for a symbol without a code), decoded from a BitInputStream.
 */
public class HuffmanTree {
  private final int[] counts = new int[16];
  private final int[] symbols;

  public HuffmanTree(byte[] codeLengths) throws ApiException {
    symbols = new int[codeLengths.length];
    for (byte length : codeLengths) {
      counts[length]++;
    }
    int left = 1;
    int[] offsets = new int[16];
    for (int length = 1; length < 16; length++) {
      left = (left << 1) - counts[length];
      if (left < 0) {
        throw new ApiException(101, "Error in file header");
      }
      offsets[length] = length == 1 ? 0 : offsets[length - 1] + counts[length - 1];
    }
    for (int symbol = 0; symbol < codeLengths.length; symbol++) {
      if (codeLengths[symbol] != 0) {
        symbols[offsets[codeLengths[symbol]]++] = symbol;
      }
    }
  }

  /** The next symbol of the input, or -1 when the input holds too few bits for it. */
  public int decodeSymbol(BitInputStream input) {
    int code = 0;
    int first = 0;
    int index = 0;
    for (int length = 1; length < 16; length++) {
      int bits = input.peekBits(length);
      if (bits == -1) {
        return -1;
      }
      code |= (bits >>> (length - 1)) & 1;
      if (code - first < counts[length]) {
        input.skipBits(length);
        return symbols[index + code - first];
      }
      index += counts[length];
      first = (first + counts[length]) << 1;
      code <<= 1;
    }
    return -1;
  }
}
