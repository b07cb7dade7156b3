/*
 * Turns column descriptions into rows of the column metadata view and back. getColumns gives the
 * nine columns in order, toRow writes a FieldDescription's values in that same order, and fromRow
 * reads them back by column name. A column added or moved has to change in all three places
 * together.
 */
package RalviVio;

import java.util.Vector;

/**
 * Column information schema view: a FieldDescription as a row and back.
 */
class ColumnInfoSchema extends AbstractTableMeta<FieldDescription> {
  /**
   * Ordinals 0 to 8 follow the order in which toRow adds values; only DataType and ColumnSize are
   * int columns, and the rest are text of up to 255 characters.
   */
  public static ColumnDef CATALOG_NAME = new ColumnDef("CatalogName", 0);
  public static ColumnDef SCHEMA_NAME = new ColumnDef("SchemaName", 1);
  public static ColumnDef TABLE_NAME = new ColumnDef("TableName", 2);
  public static ColumnDef COLUMN_NAME = new ColumnDef("ColumnName", 3);
  public static ColumnDef DATA_TYPE = new ColumnDef("DataType", 4, "int", 0);
  public static ColumnDef COLUMN_SIZE = new ColumnDef("ColumnSize", 5, "int", 0);
  public static ColumnDef IS_NULLABLE = new ColumnDef("IsNullable", 6);
  public static ColumnDef IS_KEY = new ColumnDef("IsKey", 7);
  public static ColumnDef IS_AUTO_INCREMENT = new ColumnDef("IsAutoIncrement", 8);

  /**
   * The order here is the row order toRow produces.
   */
  public static ColumnDef[] COLUMNS = new ColumnDef[] { CATALOG_NAME, SCHEMA_NAME, TABLE_NAME,
      COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, IS_NULLABLE, IS_KEY, IS_AUTO_INCREMENT };

  @Override
  public ColumnDef[] getColumns() {
    return COLUMNS;
  }

  @Override
  public Vector toRow(Object o) {
    FieldDescription f = (FieldDescription) o;
    Vector row = new Vector();
    row.add(f.getCatalog());
    row.add(f.getSchema());
    row.add(f.getTableName());
    row.add(f.getName());
    row.add(f.getDataType());
    row.add(f.getColumnSize());
    row.add(f.isNullable());
    row.add(f.isPrimaryKey());
    row.add(f.isAutoIncrement());
    return row;
  }

  @Override
  public FieldDescription fromRow(ResultRow row) throws Exception {
    // Reads each value by its column's name, with the defaults passed here when the view has none:
    // nullable true, key and auto-increment false, type and size 0.
    return new FieldDescription(getString(row, CATALOG_NAME.name, null),
        getString(row, SCHEMA_NAME.name, null), getString(row, TABLE_NAME.name, null),
        getString(row, COLUMN_NAME.name, null), getInt(row, DATA_TYPE.name, 0),
        getInt(row, COLUMN_SIZE.name, 0), getBoolean(row, IS_NULLABLE.name, true),
        getBoolean(row, IS_KEY.name, false), getBoolean(row, IS_AUTO_INCREMENT.name, false));
  }
}
