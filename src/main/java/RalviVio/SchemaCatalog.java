/*
 * Acts as a Connection whose metadata calls describe three fixed tables and whose executeQuery
 * builds their rows in memory on every call, caching nothing. Schema names merge the catalog's own
 * schema, the sources added through addSource and the node store's names. Table and column rows
 * merge the catalog's own definitions with what every registered handler reports. Registration
 * runs under the registry's lock, and readers iterate a copy of its entries, so a handler
 * registered while rows are built is seen only by later queries.
 */
package RalviVio;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The data behind INFORMATION_SCHEMA: its tables SCHEMATA (the catalog's databases and the
 * schemas added as sources), TABLES (the tables and views of every registered schema handler,
 * in the schema it is registered under) and COLUMNS (their columns). A query reads a whole table with SELECT * FROM it; the model above
 * does the rest.
 */
final class SchemaCatalog implements Connection {
  /**
   * Each inner array is one table: its name first, then its column names in output order;
   * getTables, getColumns, executeQuery and columnInfos all read this list.
   */
  private static final String[][] TABLE_COLUMNS = {
      { "SCHEMATA", "CATALOG_NAME", "SCHEMA_NAME", "DEFAULT_CHARACTER_SET_NAME",
          "DEFAULT_COLLATION_NAME", "SQL_PATH" },
      { "TABLES", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE" },
      { "COLUMNS", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "COLUMN_NAME",
          "ORDINAL_POSITION", "COLUMN_DEFAULT", "IS_NULLABLE", "DATA_TYPE",
          "CHARACTER_MAXIMUM_LENGTH", "COLUMN_KEY", "EXTRA" } };
  /**
   * Every schema, table and column description reports this catalog name, whatever catalog the
   * caller passed.
   */
  private static final String CATALOG = "def";

  private final AbstractNodeStore store;
  private final HandlerRegistry handlers = new HandlerRegistry();
  /**
   * Guarded by this object's monitor; the contains check is case-sensitive, and schemaNames later
   * merges names that differ only in case.
   */
  private final List<String> sources = new ArrayList<String>();

  SchemaCatalog(AbstractNodeStore store) {
    this.store = store;
  }

  public void register(String schema, BackendConnection handler) {
    synchronized (handlers) {
      handlers.register(schema, handler);
    }
  }

  public void unregister(String schema) {
    synchronized (handlers) {
      handlers.unregister(schema);
    }
  }

  /**
   * Copies the entries under the lock so callers can iterate them, and call into handlers, without
   * holding it.
   */
  private List<HandlerEntry> handlers() {
    synchronized (handlers) {
      return new ArrayList<HandlerEntry>(handlers.entries);
    }
  }

  /**
   * Lists the schema of a SchemaSource made for this catalog.
   */
  @Override
  public synchronized void addSource(ConnectionSource source) {
    String schema = source.getProperty("schema");
    // Only a SchemaSource pointing at this very catalog (by identity) with a schema property
    // counts; any other source, or a repeat of the same name, is ignored.
    if (source instanceof SchemaSource && ((SchemaSource) source).catalog == this && schema != null
        && !sources.contains(schema)) {
      sources.add(schema);
    }
  }

  private synchronized Set<String> schemaNames() {
    // Names that differ only in case collapse to the first one added, and the set iterates
    // alphabetically; e.g. a source 'Sales' and a store node 'sales' give one entry, 'Sales'.
    Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    names.add(MySqlHandler.SCHEMA_NAME);
    names.addAll(sources);
    for (String name : store.listNodeNames()) {
      names.add(name);
    }
    return names;
  }

  private static boolean isOwnSchema(String schema) {
    // A null schema means no filter, so it matches the catalog's own schema; any other name is
    // compared ignoring case.
    return schema == null || schema.equalsIgnoreCase(MySqlHandler.SCHEMA_NAME);
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) {
    List<SchemaInfo> schemas = new ArrayList<SchemaInfo>();
    for (String name : schemaNames()) {
      schemas.add(new SchemaInfo(CATALOG, name, null));
    }
    return schemas.toArray(new SchemaInfo[0]);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String mask) {
    List<TableInfo> tables = new ArrayList<TableInfo>();
    for (String[] t : TABLE_COLUMNS) {
      // Only the three own tables are listed, as SYSTEM VIEW; handler tables appear only in the
      // rows of a TABLES query. A null mask lists all three, and any other schema gives an empty
      // array.
      if (isOwnSchema(schema) && (mask == null || StringUtil.matches(mask, t[0]))) {
        tables.add(new TableInfo(CATALOG, MySqlHandler.SCHEMA_NAME, t[0], "SYSTEM VIEW"));
      }
    }
    return tables.toArray(new TableInfo[0]);
  }

  @Override
  public FieldDescription[] getColumns(String catalog, String schema, String table) {
    List<FieldDescription> columns = new ArrayList<FieldDescription>();
    for (String[] t : TABLE_COLUMNS) {
      if (isOwnSchema(schema) && (table == null || StringUtil.matches(table, t[0]))) {
        for (int i = 1; i < t.length; i++) {
          // Only these two columns are described as BIGINT of size 21; every other column is
          // VARCHAR of size 64.
          boolean number = t[i].equals("ORDINAL_POSITION") || t[i].equals("CHARACTER_MAXIMUM_LENGTH");
          columns.add(new FieldDescription(CATALOG, MySqlHandler.SCHEMA_NAME, t[0], t[i],
              number ? Types.BIGINT : Types.VARCHAR, number ? 21 : 64, true, false, false));
        }
      }
    }
    return columns.toArray(new FieldDescription[0]);
  }

  /**
   * Reads a whole table: the statement must be SELECT * FROM one of the three tables.
   */
  @Override
  public ResultRows executeQuery(ResultNode query, ParameterList parameters, int executionMode)
      throws Exception {
    ParsedStatement s = query.getSql().getStatement();
    // A statement that did not parse gives a null table name, which matches no entry, so getTable
    // is never reached and the exception below is thrown.
    String table = s == null ? null : s.getTableName();
    for (String[] t : TABLE_COLUMNS) {
      if (t[0].equalsIgnoreCase(table) && isOwnSchema(s.getTable().getSchema())) {
        ColumnInfo[] columns = columnInfos(t);
        // Any name other than SCHEMATA or TABLES builds the COLUMNS rows.
        List<ResultRow> rows = t[0].equals("SCHEMATA") ? schemata()
            : t[0].equals("TABLES") ? tables(columns) : columns();
        return new ListResultRows(columns, rows, ValueConverter.DEFAULT);
      }
    }
    // Reached for a table outside the three, or for one named in another schema.
    throw new FunctionException("Connection", "Table '" + MySqlHandler.SCHEMA_NAME + "."
        + table + "' doesn't exist.");
  }

  private static ColumnInfo[] columnInfos(String[] table) {
    // One ColumnInfo per column name, skipping the table name at index 0; each gets the same fixed
    // size and type codes, whatever the column holds.
    ColumnInfo[] columns = new ColumnInfo[table.length - 1];
    for (int i = 1; i < table.length; i++) {
      columns[i - 1] = new ColumnInfo(MySqlHandler.SCHEMA_NAME, table[0], table[0], table[i],
          table[i], 64, 33, 253, 0, 0);
    }
    return columns;
  }

  private List<ResultRow> schemata() {
    List<ResultRow> rows = new ArrayList<ResultRow>();
    for (String name : schemaNames()) {
      ResultRow row = new MapResultRow();
      // SQL_PATH is never set, so it stays unset in every row.
      row.setValue("CATALOG_NAME", CATALOG);
      row.setValue("SCHEMA_NAME", name);
      row.setValue("DEFAULT_CHARACTER_SET_NAME", "utf8");
      row.setValue("DEFAULT_COLLATION_NAME", "utf8_general_ci");
      rows.add(row);
    }
    return rows;
  }

  private List<ResultRow> tables(ColumnInfo[] columns) throws Exception {
    List<ResultRow> rows = new ArrayList<ResultRow>();
    for (TableInfo t : getTables(null, null, null)) {
      rows.add(tableRow(t.getSchema(), t.getName(), t.getType()));
    }
    for (HandlerEntry entry : handlers()) {
      ResultRows handlerRows = new TablesResultSet(entry.handler, columns).getRows();
      while (handlerRows.next()) {
        ResultRow row = new MapResultRow();
        for (int i = 0; i < columns.length; i++) {
          // Values are copied by column position, so the handler's rows must follow the order of
          // the TABLES columns.
          row.setValue(columns[i].getName(), handlerRows.getValue(i));
        }
        // Overwrites the schema the handler reported with the name it was registered under.
        row.setValue("TABLE_SCHEMA", entry.name);
        rows.add(row);
      }
    }
    return rows;
  }

  private static ResultRow tableRow(String schema, String name, String type) {
    ResultRow row = new MapResultRow();
    row.setValue("TABLE_CATALOG", CATALOG);
    row.setValue("TABLE_SCHEMA", schema);
    row.setValue("TABLE_NAME", name);
    row.setValue("TABLE_TYPE", type);
    return row;
  }

  private List<ResultRow> columns() throws Exception {
    List<ResultRow> rows = new ArrayList<ResultRow>();
    // Own tables' columns come first; then, for each handler, the columns of every table and view
    // in every schema it reports, all filed under its registered name.
    addColumns(rows, getColumns(null, null, null), MySqlHandler.SCHEMA_NAME);
    for (HandlerEntry entry : handlers()) {
      BackendConnection handler = entry.handler;
      for (SchemaInfo schema : handler.getSchemas(null)) {
        List<TableInfo> tables = new ArrayList<TableInfo>();
        java.util.Collections.addAll(tables, handler.getTables(null, schema.getName()));
        java.util.Collections.addAll(tables, handler.getViews(null, schema.getName()));
        for (TableInfo table : tables) {
          addColumns(rows, handler.getColumns(null, schema.getName(), table.getName()), entry.name);
        }
      }
    }
    return rows;
  }

  /**
   * Adds rows for the columns, in the schema given: the name the database is served under.
   */
  private static void addColumns(List<ResultRow> rows, FieldDescription[] columns, String schema) {
    int position = 0;
    String table = null;
    for (FieldDescription f : columns) {
      // Positions count up while consecutive descriptions share a table name and restart at 1 when
      // it changes, so columns must arrive grouped by table; e.g. tables A, A, B, A give 1, 2, 1,
      // 1, and a null table name always gives 1.
      position = f.getTableName() != null && f.getTableName().equals(table) ? position + 1 : 1;
      table = f.getTableName();
      // TABLE_TYPE stays null in column rows; tableRow is reused only for its first three fields.
      ResultRow row = tableRow(schema, f.getTableName(), null);
      row.setValue("COLUMN_NAME", f.getName());
      row.setValue("ORDINAL_POSITION", position);
      row.setValue("IS_NULLABLE", f.isNullable() ? "YES" : "NO");
      row.setValue("DATA_TYPE", typeName(f.getDataType()));
      // A size of 0 or less is stored as null.
      row.setValue("CHARACTER_MAXIMUM_LENGTH", f.getColumnSize() > 0 ? f.getColumnSize() : null);
      row.setValue("COLUMN_KEY", f.isPrimaryKey() ? "PRI" : "");
      row.setValue("EXTRA", f.isAutoIncrement() ? "auto_increment" : "");
      rows.add(row);
    }
  }

  private static String typeName(int type) {
    try {
      // Maps a java.sql.Types code to its lower-case JDBC name, e.g. Types.BIGINT to bigint; a
      // code JDBCType does not know throws IllegalArgumentException and falls back to varchar.
      return JDBCType.valueOf(type).getName().toLowerCase();
    } catch (IllegalArgumentException e) {
      return "varchar";
    }
  }
}
