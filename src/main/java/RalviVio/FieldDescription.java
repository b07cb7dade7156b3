package RalviVio;

/**
 * A column of a table or result: its table, name, java.sql.Types code, size and flags, and the
 * properties a data source describes it with (attributes; names ignore case).
 */
public class FieldDescription {
  private final String catalog;
  private final String schema;
  private final String tableName;
  private final String name;
  private final int dataType;
  private final int columnSize;
  private final boolean nullable;
  private final boolean primaryKey;
  private final boolean autoIncrement;
  private int precision;
  private int scale;
  private String typeName;
  private boolean derived;
  private final java.util.Map<String, String> attributes =
      new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public FieldDescription(String name, int dataType, int columnSize) {
    this(null, null, null, name, dataType, columnSize, true, false, false);
  }

  public FieldDescription(String catalog, String schema, String tableName, String name, int dataType,
      int columnSize, boolean nullable, boolean primaryKey, boolean autoIncrement) {
    this.catalog = catalog;
    this.schema = schema;
    this.tableName = tableName;
    this.name = name;
    this.dataType = dataType;
    this.columnSize = columnSize;
    this.nullable = nullable;
    this.primaryKey = primaryKey;
    this.autoIncrement = autoIncrement;
  }

  /**
   * A column with all its description: position, table (and the table it comes from), name,
   * java.sql.Types code, size, precision, scale and type name; whether it is a key, generated,
   * derived (computed by the data source), takes null, is hidden, read-only, case-sensitive; its
   * default value, description and remarks (the last five are not kept).
   */
  public FieldDescription(int ordinal, String catalog, String schema, String tableName, String baseTable,
      String name, int dataType, int columnSize, int precision, int scale, String typeName, boolean primaryKey,
      boolean autoIncrement, boolean derived, boolean nullable, boolean hidden, boolean readOnly,
      boolean caseSensitive, String defaultValue, String description, String remarks) {
    this(catalog, schema, tableName, name, dataType, columnSize, nullable, primaryKey, autoIncrement);
    this.precision = precision;
    this.scale = scale;
    this.typeName = typeName;
    this.derived = derived;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTableName() {
    return tableName;
  }

  public String getName() {
    return name;
  }

  public int getDataType() {
    return dataType;
  }

  public int getColumnSize() {
    return columnSize;
  }

  public boolean isNullable() {
    return nullable;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isDerived() {
    return derived;
  }

  /** A property the data source describes the column with, or null. */
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }
}
