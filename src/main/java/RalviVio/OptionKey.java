package RalviVio;

/**
 * Options of a data source that change how its queries are read.
 */
public enum OptionKey {
  /** The rewrites applied to each query before it runs, by NormalizationSettings name. */
  NormalizationOptions
}
