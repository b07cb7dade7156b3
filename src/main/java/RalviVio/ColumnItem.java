package RalviVio;

/**
 * A column definition of CREATE or ALTER TABLE.
 */
public class ColumnItem {
  public String name;
  public String dataType;
  /** The length or precision, as written; null when not given. */
  public String size;
  public String scale;
  public boolean isKey;
  public boolean nullable = true;
  public String defaultValue;
}
