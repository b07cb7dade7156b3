/*
 * Serves table, view, column, procedure and procedure-parameter metadata from cache tables in a
 * local database, and falls back to a delegate Connection on a miss, storing what it returns. Each
 * metadata call opens a LocalDatabase for the current connection state's catalog and schema. It
 * builds a lower-cased equality filter with appendCondition, runs it through
 * tryCreateMetadataTable and reads rows with a read*List method; on a miss it asks the delegate
 * and writes the rows with storeMetadata. Lifecycle, transaction and key/index calls go to the
 * delegate when one is set. resolveContext must be set before any metadata call.
 */
package RalviVio;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Caches the catalog metadata of a delegate connection in local tables.
 */
public class CachedMetadataProvider implements Connection {
  /**
   * Supplies the connection state, boolean properties and database metadata; the one-argument
   * constructor leaves it null until setConnectionSource is called.
   */
  private ResolveContext resolveContext;
  /**
   * May be null, in which case the forwarding methods below become no-ops or return empty values.
   */
  private Connection delegate;
  private ConnectionState context;

  public CachedMetadataProvider(ConnectionSource resolveContext, Connection delegate) {
    // The cast throws ClassCastException for a ConnectionSource that is not a ResolveContext.
    this.resolveContext = (ResolveContext)resolveContext;
    this.delegate = delegate;
  }

  /**
   * Leaves resolveContext null, so metadata methods need setConnectionSource first.
   */
  public CachedMetadataProvider(Connection delegate) {
    this.delegate = delegate;
  }

  @Override
  public void setContext(ConnectionState context) {
    this.context = context;
  }

  @Override
  public ConnectionState getContext() {
    return context;
  }

  @Override
  public DatabaseMetaDataInfo getDatabaseMetaData() {
    return resolveContext.getMetaData();
  }

  @Override
  public void setConnectionSource(ConnectionSource resolveContext) {
    this.resolveContext = (ResolveContext)resolveContext;
  }

  /**
   * With no delegate this reports true; otherwise it returns the delegate's answer.
   */
  @Override
  public boolean isConnected() throws Exception {
    return delegate != null ? delegate.isConnected() : true;
  }

  @Override
  public void setAutoCommit(boolean value) throws Exception {
    if (delegate != null)
      delegate.setAutoCommit(value);
  }

  @Override
  public void open() throws Exception {
    if (delegate != null)
      delegate.open();
  }

  @Override
  public void close() throws Exception {
    if (delegate != null)
      delegate.close();
  }

  @Override
  public void reset() throws Exception {
    if (delegate != null)
      delegate.reset();
  }

  @Override
  public int getCount() throws Exception {
    return (delegate != null) ? delegate.getCount() : 0;
  }

  @Override
  public void setIsolationLevel(int value) throws Exception {
    if (delegate != null)
      delegate.setIsolationLevel(value);
  }

  /**
   * Does nothing; cache rows are written as soon as a lookup misses, inside storeMetadata.
   */
  @Override
  public void flush() throws Exception {
  }

  @Override
  public String[] getCatalogs() throws Exception {
    if (delegate != null)
      return delegate.getCatalogs();
    return new String[0];
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    if (delegate != null)
      return delegate.getSchemas(catalog);
    return new SchemaInfo[0];
  }

  @Override
  public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
    // The local cache database is chosen by the connection state's catalog and schema, not by the
    // catalog argument, which only filters rows.
    ConnectionState state = resolveContext.getConnectionState();
    LocalDatabase conn = openCatalogConnection(state.getCatalog(), state.getSchema());
    TableInfo[] tables = null;
    try {
      TableInfoSchema schema = new TableInfoSchema();
      ParameterList pl = new ParameterList();
      StringBuilder sb = new StringBuilder();
      appendCondition(sb, pl, "catalogname", catalog);
      appendCondition(sb, pl, "schemaname", schemaPattern);
      appendCondition(sb, pl, "tablename", tableNamePattern);

      // True means the filtered select ran and conn now holds a cursor positioned before the first
      // matching row.
      boolean exists = tryCreateMetadataTable(conn, "sys_tables", sb.toString(), pl);
      if (exists) {
        tables = readList(conn, schema);
      }
      // Null covers every miss: no local database, no cache table, a failed query, a read error,
      // or no matching rows.
      if (tables == null) {
        tables = delegate.getTables(catalog, schemaPattern, tableNamePattern);
        // An empty delegate result is not stored, so a filter that matches nothing goes to the
        // delegate on every call.
        storeMetadata(conn, "sys_tables", schema, tables);
      }
      return tables;
    }
    finally {
      // conn is null when opening the local database failed; the delegate result is then returned
      // without caching.
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public TableInfo[] getViews(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
    ConnectionState state = resolveContext.getConnectionState();
    LocalDatabase conn = openCatalogConnection(state.getCatalog(), state.getSchema());
    TableInfo[] tables = null;
    try {
      TableInfoSchema schema = new TableInfoSchema();
      ParameterList pl = new ParameterList();
      StringBuilder sb = new StringBuilder();
      appendCondition(sb, pl, "catalogname", catalog);
      appendCondition(sb, pl, "schemaname", schemaPattern);
      appendCondition(sb, pl, "tablename", tableNamePattern);

      boolean exists = tryCreateMetadataTable(conn, "sys_views", sb.toString(), pl);
      if (exists) {
        tables = readList(conn, schema);
      }
      if (tables == null) {
        tables = delegate.getViews(catalog, schemaPattern, tableNamePattern);
        storeMetadata(conn, "sys_views", schema, tables);
      }
      return tables;
    }
    finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public FieldDescription[] getColumns(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
    ConnectionState state = resolveContext.getConnectionState();
    LocalDatabase conn = openCatalogConnection(state.getCatalog(), state.getSchema());
    FieldDescription[] columns = null;
    try {
      ColumnInfoSchema schema = new ColumnInfoSchema();
      ParameterList pl = new ParameterList();
      StringBuilder sb = new StringBuilder();
      appendCondition(sb, pl, "catalogname", catalog);
      appendCondition(sb, pl, "schemaname", schemaPattern);
      appendCondition(sb, pl, "tablename", tableNamePattern);

      boolean exists = tryCreateMetadataTable(conn, "sys_tablecolumns", sb.toString(), pl);
      if (exists) {
        columns = readColumnList(conn, schema);
      }
      if (columns == null) {
        columns = delegate.getColumns(catalog, schemaPattern, tableNamePattern);
        storeMetadata(conn, "sys_tablecolumns", schema, columns);
      }
      return columns;
    }
    finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public PrivilegeInfo[] getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
    // Always returns an empty array; privileges are neither cached nor asked of the delegate.
    return new PrivilegeInfo[0];
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
    ConnectionState state = resolveContext.getConnectionState();
    LocalDatabase conn = openCatalogConnection(state.getCatalog(), state.getSchema());
    ProcedureInfo[] procedures = null;
    try {
      ProcedureInfoSchema schema = new ProcedureInfoSchema();
      ParameterList pl = new ParameterList();
      StringBuilder sb = new StringBuilder();
      appendCondition(sb, pl, "catalogname", catalog);
      appendCondition(sb, pl, "schemaname", schemaPattern);
      // Procedures are matched on the procedurename column instead of tablename.
      appendCondition(sb, pl, "procedurename", procedureNamePattern);

      boolean exists = tryCreateMetadataTable(conn, "sys_sps", sb.toString(), pl);
      if (exists) {
        procedures = readProcedureList(conn, schema);
      }
      if (procedures == null) {
        procedures = delegate.getProcedures(catalog, schemaPattern, procedureNamePattern);
        storeMetadata(conn, "sys_sps", schema, procedures);
      }
      return procedures;
    }
    finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public ParameterDefinition[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
    // Catalog, schema and procedure name filter the cached parameters, which are cached in
    // sys_spparams.
    ConnectionState state = resolveContext.getConnectionState();
    LocalDatabase conn = openCatalogConnection(state.getCatalog(), state.getSchema());
    ParameterDefinition[] params = null;
    try {
      ParameterInfoSchema schema = new ParameterInfoSchema();
      ParameterList pl = new ParameterList();
      StringBuilder sb = new StringBuilder();
      appendCondition(sb, pl, "catalogname", catalog);
      appendCondition(sb, pl, "schemaname", schemaPattern);
      appendCondition(sb, pl, "procedurename", procedureNamePattern);

      boolean exists = tryCreateMetadataTable(conn, "sys_spparams", sb.toString(), pl);
      if (exists) {
        params = readParameterList(conn, schema);
      }
      if (params == null) {
        params = delegate.getProcedureParameters(catalog, schemaPattern, procedureNamePattern);
        storeMetadata(conn, "sys_spparams", schema, params);
      }
      return params;
    }
    finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public ResultRows getPrimaryKeys(ResultNode node) throws Exception {
    if (delegate != null)
      return delegate.getPrimaryKeys(node);
    // Returns null, not an empty result, when there is no delegate.
    return null;
  }

  @Override
  public ResultRows getIndexInfo(ResultNode node, ParameterList params, int unique) throws Exception {
    if (delegate != null)
      return delegate.getIndexInfo(node, params, unique);
    return null;
  }

  @Override
  public void beginTransaction() throws Exception {
    if (delegate != null)
      delegate.beginTransaction();
  }

  @Override
  public void commitTransaction() throws Exception {
    if (delegate != null)
      delegate.commitTransaction();
  }

  @Override
  public void rollbackTransaction() throws Exception {
    if (delegate != null)
      delegate.rollbackTransaction();
  }

  @Override
  public Connection getDelegate() throws Exception {
    return delegate;
  }

  /**
   * Any exception while opening is swallowed and yields null, which the callers treat as "no cache
   * available".
   */
  private LocalDatabase openCatalogConnection(String catalog, String schema) {
    try {
      return SqlUtil.openConnection(catalog, schema, resolveContext.getConnectionState().getProperties());
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Returns true only when the cache table exists and the filtered select executed, leaving the
   * result on conn for a read*List method.
   */
  private boolean tryCreateMetadataTable(LocalDatabase conn, String tableName, String whereClause, ParameterList pl) {
    if (tableName == null || tableName.length() == 0 || conn == null)
      return false;

    if (whereClause == null)
      whereClause = "";

    // Folding both table name and filter keeps them matching the stored identifier case; with
    // storesuppercaseidentifiers, "sys_tables" and "LOWER(tablename) = ?" become "SYS_TABLES" and
    // "LOWER(TABLENAME) = ?", while the bound values stay lower case.
    if (resolveContext.getBooleanProperty("storesuppercaseidentifiers", false)) {
      tableName = tableName.toUpperCase();
      whereClause = whereClause.toUpperCase();
    }
    else if (resolveContext.getBooleanProperty("storeslowercaseidentifiers", false)) {
      tableName = tableName.toLowerCase();
      whereClause = whereClause.toLowerCase();
    }

    QualifiedName table = new QualifiedName(tableName);
    try {
      boolean tableExists = SqlUtil.tableExists(conn, table);
      if (!tableExists)
        return false;

      Object rsstmt = null;
      // The where clause may be empty when every filter argument was null.
      conn.setQuery(SqlUtil.buildSelect(conn, table, whereClause), false);

      // Parameters are bound in list order p1, p2, p3, which matches the order their markers were
      // appended.
      for (Parameter p : pl) {
        conn.addParameter(new SqlValue(p.getName(), p.getType(), p.getValue()));
      }

      conn.execute();

      return true;
    }
    catch (Exception ex) {
    }

    try {
      // The lower-cased check means every table name used in this class, which all begin with
      // sys_, is kept after a failed query; only other names are dropped.
      if (!tableName.toLowerCase().startsWith("sys_")) {
        SqlUtil.dropTable(conn, table);
      }
    }
    catch (Exception ex) {
    }
    return false;
  }

  /**
   * Reads every remaining row into a TableInfo via the schema accessor.
   */
  private TableInfo[] readList(LocalDatabase conn, AbstractTableMeta<TableInfo> accessor) {
    try {
      List list = new ArrayList();
      while (conn.next()) {
        TableInfo creator = accessor.readRow(conn);
        list.add(creator);
      }
      // An empty read becomes null so the caller treats it as a miss; an exception also yields
      // null.
      return list.size() > 0 ? (TableInfo[])list.toArray(new TableInfo[list.size()]) : null;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Same as readList for FieldDescription rows.
   */
  private FieldDescription[] readColumnList(LocalDatabase conn, AbstractTableMeta<FieldDescription> accessor) {
    try {
      List list = new ArrayList();
      while (conn.next()) {
        FieldDescription creator = accessor.readRow(conn);
        list.add(creator);
      }
      return list.size() > 0 ? (FieldDescription[])list.toArray(new FieldDescription[list.size()]) : null;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Same as readList for ProcedureInfo rows.
   */
  private ProcedureInfo[] readProcedureList(LocalDatabase conn, AbstractTableMeta<ProcedureInfo> accessor) {
    try {
      List list = new ArrayList();
      while (conn.next()) {
        ProcedureInfo sp = accessor.readRow(conn);
        list.add(sp);
      }
      return list.size() > 0 ? (ProcedureInfo[])list.toArray(new ProcedureInfo[list.size()]) : null;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Same as readList for ParameterDefinition rows.
   */
  private ParameterDefinition[] readParameterList(LocalDatabase conn, AbstractTableMeta<ParameterDefinition> accessor) {
    try {
      List list = new ArrayList();
      while (conn.next()) {
        ParameterDefinition p = accessor.readRow(conn);
        list.add(p);
      }
      return list.size() > 0 ? (ParameterDefinition[])list.toArray(new ParameterDefinition[list.size()]) : null;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * A null value adds no condition. For catalog null, schema "Sales" and table "Orders" the text
   * becomes "LOWER(schemaname) = ? AND LOWER(tablename) = ?" with p1 = "sales" and p2 = "orders",
   * so matching ignores case.
   */
  private void appendCondition(StringBuilder sb, ParameterList pl, String column, String value) {
    if (value != null) {
      if (sb.length() > 0) {
        sb.append(" AND ");
      }
      // The index continues from the parameters already added, so names stay unique across
      // conditions.
      int index = pl.size() + 1;
      sb.append("LOWER(").append(column).append(") = ").append(parameterMarker(index));
      pl.add(new Parameter("p" + index, Types.VARCHAR, value.toLowerCase()));
    }
  }

  private String parameterMarker(int index) {
    ConnectionState s = resolveContext.getConnectionState();
    // Uses the dialect's marker when the state has a dialect, else "?".
    return (s != null && s.dialect != null) ? s.dialect.getParameterMarker() : "?";
  }

  /**
   * Creates the cache table if needed and inserts one row per element of data, using the columns
   * and values given by the schema accessor.
   */
  private <T> void storeMetadata(LocalDatabase conn, String tableName, AbstractTableMeta<T> schema, Object[] data) throws SQLException {
    // Folds the name the same way tryCreateMetadataTable does, so both refer to the same table.
    if (resolveContext.getBooleanProperty("storesuppercaseidentifiers", false)) {
      tableName = tableName.toUpperCase();
    }
    else if (resolveContext.getBooleanProperty("storeslowercaseidentifiers", false)) {
      tableName = tableName.toLowerCase();
    }

    // resetState runs whenever conn exists, before the early return, so it also runs when nothing
    // is stored.
    if (conn != null)
      conn.resetState();
    if (conn == null || data == null || data.length == 0 || tableName == null || tableName.equals(""))
      return;

    QualifiedName table = new QualifiedName(tableName);
    try {
      StringBuilder cols = new StringBuilder();
      StringBuilder colNames = new StringBuilder();
      StringBuilder valParams = new StringBuilder();

      Vector columnNames = new Vector();
      // The separator check skips the comma before the first column, giving "a,b,c".
      for (TypeAccessor ca : schema.getColumns()) {
        if (colNames.length() > 0) {
          cols.append(",");
          colNames.append(",");
          valParams.append(",");
        }

        columnNames.add(ca.name);
        // Column types come from the local database via getTypeName, using each accessor's SQL
        // type and size.
        cols.append(conn.quoteIdentifier(ca.name)).append(" ").append(conn.getTypeName(ca.sqlType, ca.size));
        colNames.append(conn.quoteIdentifier(ca.name));
        // Insert placeholders are always "?", unlike appendCondition, which asks the dialect.
        valParams.append("?");
      }

      String insertSQL = "INSERT INTO " + conn.quoteTableName(table) + " (" + colNames.toString() + ") VALUES (" + valParams.toString() + ")";
      String tableSQL = "CREATE TABLE " + conn.quoteTableName(table) + " (" + cols.toString() + ")";

      // An existing table is reused, so new rows are appended next to rows cached by earlier
      // misses.
      boolean tableExists = SqlUtil.tableExists(conn, table);
      if (!tableExists) {
        SqlUtil.execute(conn, tableSQL);
      }

      for (int i = 0; i < data.length; ++i) {
        Object o = data[i];
        SqlUtil.executeWithParams(conn, insertSQL, schema.getValues(o));
      }
    }
    catch (Exception ex) {
      // Any failure drops the whole cache table, including rows from earlier calls, so later
      // lookups find no table and go back to the delegate.
      if (conn != null)
        SqlUtil.dropTable(conn, table);
    }
  }
}
