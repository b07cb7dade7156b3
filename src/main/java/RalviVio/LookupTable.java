package RalviVio;

/**
 * The coder state a node of the optimal-parse array (BlockState) keeps.
 */
final class LookupTable {
}
