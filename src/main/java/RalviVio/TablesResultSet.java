/*
 * Lists every table and view of every schema reported by the metadata, as rows with catalog,
 * schema, name and type values. getRows builds the row list on first use and returns the cached
 * list on later calls. reset clears the list, so the next getRows call reads the metadata again.
 */
package RalviVio;

import java.util.ArrayList;

final class TablesResultSet extends BaseResultSet
{
  public static final String TABLES_NAME = "TABLES";
  
  /**
   * Holds the built rows; getRows fills it and reset empties it.
   */
  private ArrayList<ResultRow> tables = new ArrayList<ResultRow>();

  public TablesResultSet( BackendConnection connection, ColumnInfo[] columns )
  {
    super( connection, columns );    
  }
  
  @Override
  public ResultRows getRows() throws Exception {
    
    // A non-empty list is returned as it is, but an empty one triggers a rebuild on every call,
    // including when the metadata has no tables at all.
    if ( tables.size() > 0 )
    {
      return new ListResultRows( this.valueType, tables, ValueConverter.DEFAULT );
    }        
    
    for( SchemaInfo schema : metadata.getSchemas(null))  
    {
      // A schema's tables come before its views, and the catalog argument passed is null.
      for ( TableInfo table : metadata.getTables(null, schema.getName()) )
      {
        ResultRow row = new MapResultRow();
        fillTableRow( row, table );
        tables.add( row );
      }
      
      for ( TableInfo table : metadata.getViews(null, schema.getName()) )
      {
        ResultRow row = new MapResultRow();
        fillTableRow( row, table );
        tables.add( row );
      }        
    }
    
    return new ListResultRows( this.valueType, tables, ValueConverter.DEFAULT );
  }

  private void fillTableRow(ResultRow row, TableInfo table) throws Exception {
    row.setValue( "TABLE_CATALOG",   table.getCatalog() );
    row.setValue( "TABLE_SCHEMA",    table.getSchema() );
    row.setValue( "TABLE_NAME",      table.getName() );
    row.setValue( "TABLE_TYPE",      table.getType() );
  }
  
  @Override
  public void reset() throws Exception
  {
    tables.clear();
  }
}
