package RalviVio;

import java.util.ArrayList;

/**
 * The blocks of a cache table: each with its length and code.
 */
class BlockList extends ArrayList<BlockList.Block> {
  static class Block {
    int length;
    long code;

    Block(int length, long code) {
      this.length = length;
      this.code = code;
    }
  }
}
