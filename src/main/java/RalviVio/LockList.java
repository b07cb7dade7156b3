package RalviVio;

/**
 * The lock list of a cache table.
 */
class LockList {
}
