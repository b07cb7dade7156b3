/*
 * Maps procedure parameters to rows of nine columns and back: toRow writes a ParameterDefinition's
 * fields in column order, and fromRow rebuilds one by reading those columns by name.
 */
package RalviVio;

import java.util.Vector;

/**
 * Procedure parameter information schema view: a ParameterDefinition as a row and back.
 */
class ParameterInfoSchema extends AbstractTableMeta<ParameterDefinition> {
  public static ColumnDef CATALOG_NAME = new ColumnDef("CatalogName", 0);
  public static ColumnDef SCHEMA_NAME = new ColumnDef("SchemaName", 1);
  public static ColumnDef PROCEDURE_NAME = new ColumnDef("ProcedureName", 2);
  public static ColumnDef PARAMETER_NAME = new ColumnDef("ParameterName", 3);
  /**
   * The five numeric fields, Ordinal through Length, are declared as int columns.
   */
  public static ColumnDef ORDINAL = new ColumnDef("Ordinal", 4, "int", 0);
  public static ColumnDef DIRECTION = new ColumnDef("Direction", 5, "int", 0);
  public static ColumnDef DATA_TYPE = new ColumnDef("DataType", 6, "int", 0);
  public static ColumnDef PRECISION = new ColumnDef("Precision", 7, "int", 0);
  public static ColumnDef LENGTH = new ColumnDef("Length", 8, "int", 0);

  /**
   * The order here must match the order in which toRow adds values, since a row is positional.
   */
  public static ColumnDef[] COLUMNS = new ColumnDef[] { CATALOG_NAME, SCHEMA_NAME, PROCEDURE_NAME,
      PARAMETER_NAME, ORDINAL, DIRECTION, DATA_TYPE, PRECISION, LENGTH };

  @Override
  public ColumnDef[] getColumns() {
    return COLUMNS;
  }

  @Override
  public Vector toRow(Object o) {
    ParameterDefinition p = (ParameterDefinition) o;
    Vector row = new Vector();
    row.add(p.getCatalog());
    row.add(p.getSchema());
    row.add(p.getProcedure());
    row.add(p.getName());
    row.add(p.getIndex());
    row.add(p.getDirection());
    row.add(p.getType());
    row.add(p.getPrecision());
    row.add(p.getLength());
    return row;
  }

  @Override
  public ParameterDefinition fromRow(ResultRow row) throws Exception {
    // A missing column falls back to null for a name and 0 for a number; scale and nullability
    // have no column, so a rebuilt definition always has scale 0 and takes null.
    return new ParameterDefinition(getInt(row, ORDINAL.name, 0), getString(row, PARAMETER_NAME.name, null),
        getString(row, CATALOG_NAME.name, null), getString(row, SCHEMA_NAME.name, null),
        getString(row, PROCEDURE_NAME.name, null), getInt(row, DIRECTION.name, 0),
        getInt(row, DATA_TYPE.name, 0), getInt(row, PRECISION.name, 0), getInt(row, LENGTH.name, 0));
  }
}
