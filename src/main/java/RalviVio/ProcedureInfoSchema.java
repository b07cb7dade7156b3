/*
 * Maps a ProcedureInfo to and from a four-column row: catalog, schema, procedure name and remark,
 * at positions 0 to 3. toRow adds the values in that order, and fromRow reads them back by column
 * name into the four-argument constructor, so parameters do not survive a round trip.
 */
package RalviVio;

import java.util.Vector;

/**
 * Stored procedure information schema view: a ProcedureInfo as a row and back.
 */
class ProcedureInfoSchema extends AbstractTableMeta<ProcedureInfo> {
  public static ColumnDef CATALOG_NAME = new ColumnDef("CatalogName", 0);
  public static ColumnDef SCHEMA_NAME = new ColumnDef("SchemaName", 1);
  public static ColumnDef PROCEDURE_NAME = new ColumnDef("ProcedureName", 2);
  public static ColumnDef REMARK = new ColumnDef("Remark", 3);

  /**
   * The order here must match the order in which toRow adds values.
   */
  public static ColumnDef[] COLUMNS = new ColumnDef[] { CATALOG_NAME, SCHEMA_NAME, PROCEDURE_NAME, REMARK };

  @Override
  public ColumnDef[] getColumns() {
    return COLUMNS;
  }

  @Override
  public Vector toRow(Object o) {
    // The cast throws ClassCastException for any object that is not a ProcedureInfo.
    ProcedureInfo p = (ProcedureInfo) o;
    Vector row = new Vector();
    row.add(p.getCatalog());
    row.add(p.getSchema());
    row.add(p.getName());
    row.add(p.getRemark());
    return row;
  }

  @Override
  public ProcedureInfo fromRow(ResultRow row) throws Exception {
    return new ProcedureInfo(getString(row, CATALOG_NAME.name, null),
        getString(row, SCHEMA_NAME.name, null), getString(row, PROCEDURE_NAME.name, null),
        getString(row, REMARK.name, null));
  }
}
