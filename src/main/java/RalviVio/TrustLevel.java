package RalviVio;

/**
 * The trust a key signature gives (its trust signature subpacket): depth and amount, 0 for none.
 */
class TrustLevel {
  final int depth;
  final int amount;

  TrustLevel(int depth, int amount) {
    this.depth = depth;
    this.amount = amount;
  }
}
