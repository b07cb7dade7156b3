package RalviVio;

/**
 * The entries of a cache table buffer.
 */
class EntryList {
}
