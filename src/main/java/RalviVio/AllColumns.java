/*
 * Stands for every column, of any table or only of the table given.
 */
package RalviVio;

/**
 * * or table.*
 */
public class AllColumns extends ColumnExpr {
  public AllColumns() {
    super(null, "*");
  }

  public AllColumns(QualifiedName table) {
    super(table, "*");
  }
}
