package RalviVio;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Table information schema view. Defines columns and conversion methods
 * between result rows and table metadata classes
 */
class TableInfoSchema extends AbstractTableMeta<TableInfo> {
  public static ColumnDef CATALOG_NAME = new ColumnDef("CatalogName", 0);
  public static ColumnDef SCHEMA_NAME = new ColumnDef("SchemaName", 1);
  public static ColumnDef TABLE_NAME = new ColumnDef("TableName", 2);
  public static ColumnDef TABLE_TYPE = new ColumnDef("TableType", 3);
  public static ColumnDef PROPERTIES = new ColumnDef("Properties", 4);
  public static ColumnDef REMARK = new ColumnDef("Remark", 5);
  public static ColumnDef IS_HIDDEN = new ColumnDef("IsHidden", 6);
  /**
   * Only ExtraInfo gives an explicit type and size; the other columns use the ColumnDef defaults.
   */
  public static ColumnDef EXTRA_INFO = new ColumnDef("ExtraInfo", 7, "string", 65535);

  /**
   * Array order must match each column's ordinal and the order values are added in toRow.
   */
  public static ColumnDef[] COLUMNS = new ColumnDef[] { CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE, PROPERTIES, REMARK, IS_HIDDEN, EXTRA_INFO};

  /**
   * Gets the column definitions for this view.
   * @return The column array definition.
   */
  @Override
  public ColumnDef[] getColumns(){
    return COLUMNS;
  }

  /**
   * Converts this view object to a row.
   * @return The row vector.
   */
  @Override
  public Vector toRow(Object o) {
    // Any object other than a TableInfo fails the cast with ClassCastException.
    TableInfo tableInfo = (TableInfo)o;
    Vector row = new Vector();

    row.add(tableInfo.getCatalog());
    row.add(tableInfo.getSchema());
    row.add(tableInfo.getName());
    row.add(tableInfo.getType());
    row.add(tableInfo.getProperties());
    row.add(tableInfo.getRemark());
    row.add(tableInfo.isHidden());
    // Must stay last, matching EXTRA_INFO at ordinal 7.
    row.add(formatExtraInfo(tableInfo));
    return row;
  }

  /**
   * Converts a row to a table info object.
   * @param row The row vector.
   * @return The TableInfo object.
   */
  @Override
  public TableInfo fromRow(ResultRow row) throws Exception {
    // Values are looked up by column name, not position; text columns default to null and IsHidden
    // to false.
    String catalogName = getString(row, CATALOG_NAME.name, null);
    String schemaName = getString(row, SCHEMA_NAME.name, null);
    String tableName = getString(row, TABLE_NAME.name, null);
    String tableType = getString(row, TABLE_TYPE.name, null);
    String properties = getString(row, PROPERTIES.name, null);
    String remark = getString(row, REMARK.name, null);
    boolean isHidden = getBoolean(row, IS_HIDDEN.name, false);

    // ExtraInfo text is turned back into a Hashtable, the reverse of formatExtraInfo in toRow.
    Hashtable extraInfo = parseExtraInfo(getString(row, EXTRA_INFO.name, null));
    return new TableInfo(catalogName, schemaName, tableName, tableType, properties, remark, isHidden, extraInfo);
  }
}
