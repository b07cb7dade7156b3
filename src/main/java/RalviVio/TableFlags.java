package RalviVio;

/**
 * The flags of a cache table.
 */
class TableFlags {
}
