package RalviVio;

/**
 * The settings block of a cache table.
 */
class ConfigBlock {
}
