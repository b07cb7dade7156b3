package RalviVio;

/**
 * A column of an index of a table. The data sources here report no indexes.
 */
public class IndexInfo {
}
