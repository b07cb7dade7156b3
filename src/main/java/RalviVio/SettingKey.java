package RalviVio;

/**
 * Settings of the data source.
 */
public enum SettingKey {
  /** The format of the date-times the data source gives as text. */
  SourceDatetimeStringFormat
}
