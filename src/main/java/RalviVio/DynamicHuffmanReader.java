package RalviVio;

/**
 * Reads the header of a dynamic Huffman block.
 */
public class DynamicHuffmanReader {
    /**
     * Static, so the table is shared by all instances. Each constructor overwrites it with an
     * equal table.
     */
    private static int[] codeLengthOrder = new int[19];

    private int literalCount; // # of Literal/Length codes
    private int distanceCount; // # of Distance codes
    private byte[] literalCodeLengths;
    private byte[] codeLengths;
    private byte[] codeLengthCodes;
    private HuffmanTree codeLengthTree;
    int index;
    int symbol;
    byte finalBlock = 0;
    int stage;
    int symbolState;
    int codeLengthCount;
    private byte[] distanceCodeLengths;

    public DynamicHuffmanReader() {
        codeLengthOrder = buildCodeLengthOrder();
        stage = 0;
    }

    /**
     * Returns the order in which the code length code lengths are stored.
     */
    public int[] buildCodeLengthOrder() {
        // This is the DEFLATE order for code length code lengths. The first length read belongs to
        // symbol 16, the second to 17, and so on.
        int[] codeLengthOrder = new int[19];
        codeLengthOrder[0] = 16;
        codeLengthOrder[1] = 17;
        codeLengthOrder[2] = 18;
        codeLengthOrder[3] = 0;
        codeLengthOrder[4] = 8;
        codeLengthOrder[5] = 7;
        codeLengthOrder[6] = 9;
        codeLengthOrder[7] = 6;
        codeLengthOrder[8] = 10;
        codeLengthOrder[9] = 5;
        codeLengthOrder[10] = 11;
        codeLengthOrder[11] = 4;
        codeLengthOrder[12] = 12;
        codeLengthOrder[13] = 3;
        codeLengthOrder[14] = 13;
        codeLengthOrder[15] = 2;
        codeLengthOrder[16] = 14;
        codeLengthOrder[17] = 1;
        codeLengthOrder[18] = 15;
        return codeLengthOrder;
    }

    /**
     * Decodes code lengths from the stream, uses the Huffman tree
     * supplied as argument.
     *
     * @param input   the input stream
     * @param outBuf  the output buffer
     * @param decoder the Huffmann tree
     */
    boolean decodeCodeLengths(BitInputStream input, byte[] outBuf, HuffmanTree decoder)
        throws ArrayIndexOutOfBoundsException {
        // Resumable. On running out of input it returns false and keeps index, symbol and
        // symbolState, so the next call continues where this one stopped. symbolState 7 makes the
        // next call reuse the symbol already decoded.
        while (index < outBuf.length) {
            // State 6: a new symbol is needed; state 7: the symbol is decoded, its extra bits are pending.
            if (symbolState == 6) {
                symbol = decoder.decodeSymbol(input);
                if (symbol == -1) {
                    return false;
                }
                symbolState = 7;
            }

            switch (symbol) {
                case 16:
                    // A 16 at index 0 has no previous length and throws
                    // ArrayIndexOutOfBoundsException. A repeat that runs past the end of outBuf
                    // throws the same. decodeHeader turns both into ApiException 101.
                    byte lastLength = outBuf[index - 1];
                    // Copies the previous length 3 to 6 times. tryReadBits gives -1 when the bits
                    // are not available yet, which makes repeat 3 + -1 = 2.
                    int repeat = 3 + input.tryReadBits(2);
                    if (repeat == 2) {
                        return false;
                    }
                    symbolState = 6;
                    for (int i = 0; i < repeat; i++) {
                        outBuf[index++] = lastLength;
                    }

                    break;

                case 17:
                    // Writes 3 to 10 zeros. A repeat of 2 means the 3 extra bits were not
                    // available.
                    repeat = 3 + input.tryReadBits(3);
                    if (repeat == 2) {
                        return false;
                    }
                    symbolState = 6;
                    for (int i = 0; i < repeat; i++) {
                        outBuf[index++] = 0;
                    }

                    break;

                case 18:
                    // Writes 11 to 138 zeros. A repeat of 11 + -1 = 10 means the 7 extra bits were
                    // not available.
                    repeat = 11 + input.tryReadBits(7);
                    if (repeat == 10) {
                        return false;
                    }
                    symbolState = 6;
                    for (int i = 0; i < repeat; i++) {
                        outBuf[index++] = 0;
                    }

                    break;

                default:
                    // Symbols 0 to 15 are lengths and are stored directly.
                    outBuf[index++] = (byte) symbol;
                    symbolState = 6;
                    break;
            }
        }

        return true;
    }

    /**
     * Read the block header from a dynamic huffman block.
     *
     * @return true, iff the header was successfully read.
     */
    public boolean decodeHeader(BitInputStream input)
        throws ApiException {
        try {
            int bits;

            // Each stage falls through to the next once its bits are available.
            switch (stage) {
                // Each stage saves its result and advances stage before falling through. A call
                // that returns false resumes at the stage that ran short of input.
                case 0:
                    bits = input.readBits(5);
                    if (bits == -1) {
                        return false;
                    }
                    // 5 bits give 257 to 288 literal/length codes. For example, 29 gives 286.
                    literalCount = bits + 257;
                    stage = 1;

                case 1:
                    bits = input.readBits(5);
                    if (bits == -1) {
                        return false;
                    }
                    // 5 bits give 1 to 32 distance codes.
                    distanceCount = bits + 1;
                    stage = 2;
                    // Literal and distance lengths are decoded into one array because a repeat may
                    // cross from one part into the other.
                    codeLengths = new byte[literalCount + distanceCount];

                case 2:
                    bits = input.readBits(4);
                    if (bits == -1) {
                        return false;
                    }
                    // 4 bits give 4 to 19 code length codes.
                    codeLengthCount = bits + 4;
                    // Codes that are not read keep length 0.
                    codeLengthCodes = new byte[19];
                    index = 0;
                    stage = 3;

                case 3:
                    while (index < codeLengthCount) {
                        bits = input.tryReadBits(3);
                        if (bits == -1) {
                            return false;
                        }
                        // Each 3-bit length goes to the symbol slot given by the order table.
                        codeLengthCodes[codeLengthOrder[index]] = (byte) bits;
                        index++;
                    }

                    codeLengthTree = new HuffmanTree(codeLengthCodes);
                    index = 0;
                    stage = 4;
                    // State 6 makes the first decodeCodeLengths call decode a fresh symbol.
                    symbolState = 6;

                case 4:
                    if (!decodeCodeLengths(input, codeLengths, codeLengthTree)) {
                        return false;
                    }

                    literalCodeLengths = new byte[literalCount];
                    distanceCodeLengths = new byte[distanceCount];
                    // The first literalCount lengths form the literal tree, and the rest form the
                    // distance tree.
                    System.arraycopy(codeLengths, 0, literalCodeLengths, 0, literalCodeLengths.length);
                    System.arraycopy(codeLengths, literalCodeLengths.length, distanceCodeLengths, 0, distanceCodeLengths.length);
                    break;

                default:
                    return true;
            }

            return true;
        } catch (Exception e) {
            // ApiExceptions pass through unchanged. Any other failure, including array bounds
            // errors, becomes error 101.
            if (e instanceof ApiException) {
                throw ((ApiException) e);
            } else {
                throw new ApiException(101, "Error in file header");
            }
        }
    }

    /**
     * Build the literal tree for this block.
     *
     * @return the huffman tree.
     * @throws ApiException file format error
     */
    public HuffmanTree getLiteralTree()
        throws ApiException {
        return new HuffmanTree(literalCodeLengths);
    }

    /**
     * Build the distance tree for this block.
     *
     * @return the huffman tree.
     * @throws ApiException file format error
     */
    public HuffmanTree getDistanceTree()
        throws ApiException {
        return new HuffmanTree(distanceCodeLengths);
    }

}
