/*
 * Adapts the generic JDBC connector to Access databases reached through a jdbc:odbc connection
 * string built from the Driver and DBQ properties. Metadata is presented as one fixed catalog,
 * "CData", holding one schema named after the product, "Access", and column lists are built with
 * unique-index column names passed in as keys. copyTable creates an empty clone of a table with
 * SELECT INTO, and updateTable then updates destination rows from a source table through a joined
 * UPDATE keyed on the destination's primary-key columns. Values are normalized in both directions:
 * SQL types are folded into a smaller set that the nested DDL mapper turns into Access type names,
 * and timestamps before 1753 are either rejected or nulled.
 */
package RalviVio;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AccessConnector extends JdbcConnector {
  /**
   * Matched case-insensitively against driver names in isJdbcOdbcDriver.
   */
  private static final String DRIVER_CLASS = "sun.jdbc.odbc.JdbcOdbcDriver";

  @Override
  public ConnectionCache getCache() {
    // The cache is built on the first call and reused after that; both filters are cleared, so the
    // cache applies no catalog or schema filtering.
    if( cache==null ) {
      cache = new ConnectionCache( new CapabilityRegistry() );      
      cache.catalogFilter = null;
      cache.schemaFilter  = null;
    }
    return cache;
  }

  @Override
  public String[] getCatalogs() throws Exception {
    ensureConnected();
    log( "Invoking getCatalogs()", 5 );
    
    log( "Single Catalog:CData", 5 );
    // The result is always one fixed catalog, and it matches the name getCatalogName reports for
    // every metadata row, so callers see one consistent catalog.
    return new String[] { "CData" };
  }

  @Override
  public SchemaInfo[] getSchemas(String catalogName) throws Exception {
    ensureConnected();
    log( StringUtil.format( "Invoking getSchemas({0})", new String[] { catalogName } ), 5 );
    
    // A null catalog, or "CData" in any letter case, yields the single schema named by
    // getProductName ("Access"); any other catalog name yields an empty array rather than an
    // error.
    if( catalogName==null || StringUtil.equalsIgnoreCase( catalogName, "CData" ) ) {
      log( StringUtil.format( "Single Schema. Catalog:{0}, Schema:{1}", new String[] { "CData", getProductName() } ), 5 );
      return new SchemaInfo[] { new SchemaInfo( "CData", getProductName(), null ) };
    } else {
      return new SchemaInfo[] {  };
    }
  }

  @Override
  public List<String> getIndexColumns( String catalogName, String schemaName, String tableName  ) throws Exception {
    List<String> indexes = new ArrayList<String>();
    ResultSet result = null;
    try {
      DatabaseMetaData meta = connection.getMetaData();
      // The catalog and schema arguments are ignored, so only the table name filters the lookup;
      // unique=true restricts it to unique indexes. Each row's COLUMN_NAME is collected, so a
      // two-column unique index contributes two names, and rows with a null column name are
      // skipped.
      result = meta.getIndexInfo( null, null, tableName, true, true );
      while( result.next() ) {
        String indexName = result.getString( "COLUMN_NAME" );
        if( indexName != null ){
          indexes.add( indexName );
        }
      }
    } finally {
      // Closing failures are swallowed so they cannot mask an exception from the lookup or discard
      // the names already collected.
      try {
        if( result != null )
          result.close();
      } catch( Exception ex ) {}
    }
    return indexes;
  }
  
  @Override
  public QualifiedName copyTable(QualifiedName srcTable, QualifiedName dstTable, boolean createOnly) throws Exception {
    String dstName = toSqlName(dstTable);
    String srcName = toSqlName(srcTable);    
    
    // The destination is dropped first only when createOnly is set and it already exists; a failed
    // drop is logged at level 5 and ignored, so the SELECT INTO below still runs.
    if(createOnly == true && getTables(dstTable.getCatalog(), dstTable.getSchema(), dstTable.getName()).length >0){
      try{
        String sql = StringUtil.format("DROP TABLE {0}", new String[]{dstName});
        executeQuery(new ResultNode(new SqlStatement(sql, null, null), 1), null, 0);
      } catch(Exception e) {
        log(StringUtil.format("Dropping '{0}' table is failed. {1}", new String[]{dstName, ExceptionUtils.getMessage(e)}), 5);
      }
    }
    
    // Because WHERE 1=0 is always false, SELECT INTO creates the destination with the source's
    // columns but copies no rows.
    String sql = StringUtil.format("SELECT * INTO {0} FROM {1} WHERE 1=0;", new String[]{dstName, srcName});
    executeQuery(new ResultNode(new SqlStatement(sql, null, null), 1), null, 0);
    
    return dstTable;
  }
  
  @Override
  public void updateTable(QualifiedName srcTable, QualifiedName dstTable) throws Exception {
    List<String> allcolumns = new ArrayList<String>();
    List<Integer> keys = new ArrayList<Integer>();
    // The column order from getColumns defines the positions recorded in keys; for columns Id
    // (primary key) and Name, the list is [Id, Name] and keyIndexes is [0].
    ColumnInfo[] columnInfos = getColumns(dstTable.getCatalog(), dstTable.getSchema(), dstTable.getName());
    int i=0;
    for(ColumnInfo info: columnInfos){
      allcolumns.add(info.getName());
      if(info.isPrimaryKey()){
        keys.add(i);
      }
      i++;
    }
    int[] keyIndexes = new int[keys.size()];
    for(i=0; i<keyIndexes.length; i++){
      keyIndexes[i] = keys.get(i);
    }
    String sql = buildUpdateSql(toSqlName(dstTable), toSqlName(srcTable), allcolumns, keyIndexes); 
    executeQuery(new ResultNode(new SqlStatement(sql, null, null), 1), null, 0);
  }
  
  @Override
  public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName) throws Exception {
    ensureConnected();
    log( StringUtil.format( "Invoking getColumns({0}, {1}, {2})", new String[] { catalogName, schemaName, tableName } ), 5 );

    
    // Unique-index columns are fetched first and passed to buildColumns as the key list; like the
    // index lookup, the column query filters only by table name.
    List<String> keys = getIndexColumns(null, null, tableName);
    MetaResultSet meta = new MetaResultSet( connection.getMetaData().getColumns( null, null, tableName,null ) );
    
    return buildColumns( meta, keys, catalogName, schemaName, tableName );
  }

  @Override
  protected TableInfo[] getTables( String catalogName, String schemaName,  boolean findTables ) throws Exception {
    // One call returns either tables or views, depending on findTables, from the whole database,
    // because catalog and schema are not passed to the driver.
    MetaResultSet meta = new MetaResultSet( connection.getMetaData().getTables( null, null, null, new String[] { findTables ? "TABLE" : "VIEW" } ) );
    return buildTables( meta, catalogName, schemaName, findTables );
  }

  @Override
  protected String getProductName() {
    return "Access";
  }

  @Override
  protected String buildConnectionString( HashMap<String,String> props ) throws Exception {
    StringBuffer sb = new StringBuffer();
    // Both properties are required and are appended verbatim; for example, Driver D and DBQ db.mdb
    // give jdbc:odbc:Driver=D;DBQ=db.mdb;.
    String driverName = props.get( "Driver" );
    if( StringUtil.isEmpty( driverName ) )
      throw new ApiException( "Access", "You must provide a driver to connect access." );
    
    sb.append( "jdbc:odbc:" );
    sb.append( "Driver=" ).append( driverName ).append( ";" );
    
    String dbq = props.get( "DBQ" );
    if( dbq == null || dbq.length() <= 0 ) {
      throw new ApiException( "Access", "You must provide a DBQ to connect access." );
    }
    sb.append( "DBQ=" ).append( dbq ).append( ";" );
    
    return sb.toString();
  }

  @Override
  protected JdbcDriver createDriver( String connStr, String tableQualifierPrefix, HashMap<String,String> config ) throws Exception {
    // The connection string and this class's table metadata are passed on; the qualifier prefix
    // and the config map are not used.
    return new DriverManagerDriver( connStr, getTableMetadata() ); 
  }

  @Override
  protected TypeMapper createTypeMapper(){
	return new AccessDdlTypeMapper( false, false ); //quote and ignore case.
  }
 
  @Override
  protected String getCatalogName(MetaResultSet metaResultSet) throws Exception {
    return "CData";
  }

  @Override
  protected String getSchemaName(MetaResultSet metaResultSet) throws Exception {
    return getProductName();
  }

  @Override
  protected String getIdentitySql(String catalogName, String schemaName, String tableName, String identityName) throws Exception {
    // Only argument {1}, the identity name, is substituted, so the result is SELECT @@Identity AS
    // followed by that name.
    return StringUtil.format("SELECT @@Identity AS {1}", new String[] { catalogName, identityName });
  }
  
  
  @Override
  protected int normalizeType(int type) {
    // Every type falls to the default branch, so types pass through unchanged.
    switch(type){
      default:
        return type;
    }
  }

  @Override
  protected Object convertValue(Object value, int valueType, int inputSet) throws Exception {
    if(value == null)return null;
    if (value instanceof DateParser)
    {
      // DateParser values are first converted using the connector's time zone, before the range
      // check.
      value = convertCalendarDate((DateParser) value, timeZone);
    }
    if(value instanceof Timestamp){
      Calendar c = Calendar.getInstance();
      c.clear();
      c.setTimeInMillis(((Timestamp)value).getTime());
      // A timestamp whose year, in the default time zone, is before 1753 is out of range. If bit 1
      // of inputSet is set, the value becomes null; otherwise a SqlException is thrown. For
      // example, a year-1700 value gives null with inputSet 3 and an exception with inputSet 2.
      if(c.get(Calendar.YEAR) < 1753){
        if((inputSet & 1) > 0){
          return null;
        } else{
          throw new SqlException(ErrorFactory.formatMessage("Value [{0}] does not fall within the expected range,", new Object[]{value.toString()}));
        }
      }
    }
    return value;
  }
  
  /**
   * The body is empty, so the fetch size is never applied to statements.
   */
  @Override
  protected void configureStatement(Statement stmt, int fetchSize) throws Exception {
    // do nothing.
  }

  @Override
  protected TableMetadata getTableMetadata(){
    // Identifiers are wrapped in square brackets through the "[%s]" pattern.
    return new TableMetadata( "[%s]", "?", false, true, false, false,false ); 
  }
  
  @Override
  protected SqlDialect createDialect(){
    return new  AccessDialect(this, context.getProperties());
  }
  
  /**
   * Returns true only for a non-empty name that contains either "sqlite" or the bridge driver
   * class name, ignoring case.
   */
  public static boolean isJdbcOdbcDriver( String driverName ) {
    return !StringUtil.isEmpty( driverName ) && ( StringUtil.containsIgnoreCase( driverName, "sqlite" ) || StringUtil.containsIgnoreCase( driverName, DRIVER_CLASS ) );
  }
  
  
  
  /**
   * Translates a JDBC type name plus a length into Access DDL type names; only the first slot of
   * the three-element result is ever filled.
   */
  class AccessDdlTypeMapper extends TypeMapper {
    
    public AccessDdlTypeMapper( boolean hasQuote, boolean ignoreCase){
      super( hasQuote, ignoreCase ); //quote and ignore case.
    }
    
    @Override
    protected String[] getDdlTypes(String typeInfo, String length,String scale, boolean isQuoted) throws Exception {
      String[] types = new String[] { "", "", "" };
      // The type name is resolved to a java.sql.Types code, and the length falls back to -1 when
      // it cannot be parsed.
      int t = JdbcTypes.getTypeCode( typeInfo );
      int len = StringUtil.parseInt( length, -1 );
      StringUtil.parseInt(scale, -1);
      switch( t ) {
      case Types.BOOLEAN:
        types[ 0 ] = "BIT";
        break;
      case Types.DECIMAL:
        types[ 0 ] = "CURRENCY";
        break;
      case Types.DOUBLE:
        types[0] = "DOUBLE";
        break;
      case Types.FLOAT:
        types[ 0 ] = "SINGLE";
        break;
      // TINYINT and SMALLINT both become SHORT, and INTEGER and BIGINT both become LONG.
      case Types.TINYINT:
        types[ 0 ] = "SHORT";
        break;
      case Types.SMALLINT:
        types[ 0 ] = "SHORT";
        break;
      case Types.INTEGER:
        types[ 0 ] = "LONG";
        break;
      case Types.BIGINT:
        types[ 0 ] = "LONG";
        break;
      case Types.VARCHAR:
        // A missing length (-1) or one over 255 gives LONGTEXT; for example, length 100 gives
        // VARCHAR and length 300 gives LONGTEXT.
        if( len == -1 || len > 255 )
          types[ 0 ] = "LONGTEXT";
        else
          types[ 0 ] = "VARCHAR";
        break;
      case Types.BINARY:
        types[ 0 ] = "LONGBINARY";
        break;
      case Types.BLOB:
        types[ 0 ] = "LONGBINARY";
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        types[ 0 ] = "DATETIME";
        break;
      default:
        // Any other type code raises an error that names the original type string.
        throw ErrorFactory.createException( "AccessDataAccess","The data type {0} is not supported in DDL statement.", new Object[] { typeInfo });
      }
      
      return types;
    }
  }
  
  
  @Override
  protected int mapSqlType(int sqlType) {
    // NUMERIC, LONGVARBINARY, BIT and REAL are folded into DECIMAL, BINARY, BOOLEAN and FLOAT,
    // which the DDL mapper renders as CURRENCY, LONGBINARY, BIT and SINGLE; all other types go to
    // the base mapping.
    if( Types.NUMERIC == sqlType ) {
      return Types.DECIMAL;
    } else if( Types.LONGVARBINARY == sqlType ) {
      return Types.BINARY;
    } else if( Types.BIT == sqlType ) {
      return Types.BOOLEAN;
    } else if( Types.REAL == sqlType ) {
      return Types.FLOAT;
    }
    
    return super.mapSqlType(sqlType);
  }
  
  @Override
  protected Object readValue(ResultSet rs, int i, int type) throws Exception{
    // Timestamps are read through readDate with the connector's time zone, and all other types use
    // the base reader.
    if(type == Types.TIMESTAMP){
      return readDate(rs, i, this.timeZone);
    }
    return super.readValue(rs, i, type);
  }
  
  /**
   * Builds an Access-style joined UPDATE. For destination T, source S, columns [Id, Name] and
   * keyIndexes [0], it yields UPDATE T AS A RIGHT JOIN S AS B ON (A.Id=B.Id) SET
   * A.Id=B.Id,A.Name=B.Name, with each column passed through quoteIdentifier.
   */
  private String buildUpdateSql(String dstName, String srcName, List<String> columns, int[] keyIndexes) {
    StringBuilder sbKeys = new StringBuilder(); //Keys to join on.
    StringBuilder sbUpdate = new StringBuilder(); //Columns to update. 
    StringBuilder sbSrcCols = new StringBuilder(); //All columns in src or dst table.
    StringBuilder sbInser = new StringBuilder(); //All columns of the source table.
    
    for(int i=0; i< columns.size(); i++){
      String col = columns.get(i);
      if(sbSrcCols.length()>0){
        sbSrcCols.append(",");
      }
      sbSrcCols.append(quoteIdentifier(col));
      
      // A column becomes a join key when its position appears in keyIndexes, and multiple keys are
      // joined with AND.
      for(int j=0; j<keyIndexes.length; j++){
        if(keyIndexes[j] == i){
          //Keys to join on.
          if(sbKeys.length()>0)sbKeys.append(" AND ");
          sbKeys.append("A.").append(quoteIdentifier(col)).append("=B.").append(quoteIdentifier(col));
        }
      }
      
      // Every column is set from the source, key columns included.
      if(sbUpdate.length()>0)sbUpdate.append(",");
      sbUpdate.append("A.").append(quoteIdentifier(col)).append("=B.").append(quoteIdentifier(col));
      
      if(sbInser.length()>0)sbInser.append(",");
      sbInser.append("B.").append(quoteIdentifier(col));
    }
    
    // When the column list is empty, the SET clause is left out.
    String sql = "UPDATE " 
    +dstName
    +" AS A"
    +" RIGHT JOIN "
    +srcName
    +" AS B ON (" + sbKeys.toString() + ")"+
    (sbUpdate.length()>0?
    " SET "+ sbUpdate.toString(): "");
    
     
    return sql;
  }
  
  

}
