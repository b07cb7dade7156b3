package RalviVio;

/**
 * A column of a table or result: its table, name, java.sql.Types code, size and flags.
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
}
