/*
 * Opens a JDBC database lazily: each metadata and statement method first calls ensureConnected,
 * which opens from the settings held in context through the buildConnectionString and createDriver
 * hooks. Metadata calls turn DatabaseMetaData result sets into TableInfo, ColumnInfo,
 * ProcedureInfo and ParameterDefinition arrays. executeQuery answers asys_* selects from
 * MetaSchemaStatement and otherwise prepares SQL, binding the values that write collects in marker
 * order. copyTable, updateTable, clearTable and dropTable build SQL text and run it through
 * executeQuery. Subclasses override the protected hooks to supply names, types, value conversion
 * and dialect.
 */
package RalviVio;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * A connector to a database over JDBC, as a Connection of the program: it opens its database
 * from its settings (buildConnectionString, createDriver; here the JDBC URL of the setting
 * "connectionstring", whose driver DriverManager knows), reads its metadata, copies and merges
 * tables, and runs statements: the SQL text of a command as it is, or a statement tree written
 * in the database's SQL (getTableMetadata) with its parameters bound in order. Subclasses adapt
 * it to their database through the protected hooks.
 */
public class JdbcConnector implements Connection, DialectConnection {
  /**
   * Null until open; ensureConnected reopens it whenever it is null or closed, and close sets it
   * back to null.
   */
  protected java.sql.Connection connection;
  /**
   * Built on the first getCache call, not in open.
   */
  protected ConnectionCache cache;
  /**
   * The zone that convertValue hands to convertCalendarDate for DateParser values.
   */
  protected TimeZone timeZone = TimeZone.getDefault();
  /**
   * Holds the settings that open reads; setConnectionSource replaces it when the source is a
   * ResolveContext and otherwise copies the source's properties into it.
   */
  protected ResolveContext context = new ResolveContext();
  /** The driver the connection was opened with. */
  public Object source;
  /**
   * Made by createTypeMapper on the first getTypeMapper call and reused after that.
   */
  private TypeMapper typeMapper;

  // ------------------------------------------------------------------ hooks

  protected String getProductName() throws Exception {
    return connection.getMetaData().getDatabaseProductName();
  }

  /** The JDBC URL of the settings. */
  protected String buildConnectionString(HashMap<String, String> props) throws Exception {
    // props.get goes through context.getProperty (see open), not through the map's copied entries.
    String url = props.get("connectionstring");
    // A null or empty URL fails before any driver is made.
    if (StringUtil.isEmpty(url)) {
      throw new FunctionException("Connection", "You must provide a connection string.");
    }
    return url;
  }

  protected JdbcDriver createDriver(String connStr, String tableQualifierPrefix,
      HashMap<String, String> config) throws Exception {
    // The table qualifier prefix and config are not used here; the driver gets only the URL and
    // this connector's TableMetadata.
    return new DriverManagerDriver(connStr, getTableMetadata());
  }

  protected TypeMapper createTypeMapper() {
    return new TypeMapper(true, true);
  }

  protected TableMetadata getTableMetadata() {
    // A new instance on each call; quoteIdentifier, toSqlName and write read their formats and
    // flags from it.
    return new TableMetadata("\"%s\"", "?", false, true, true, true, true);
  }

  protected SqlDialect createDialect() {
    // getDialect calls this each time, so no dialect is cached.
    return new SqlDialect();
  }

  protected String getCatalogName(MetaResultSet meta) throws Exception {
    return meta.getString("TABLE_CAT");
  }

  protected String getSchemaName(MetaResultSet meta) throws Exception {
    return meta.getString("TABLE_SCHEM");
  }

  /**
   * The query that gives the identity value of the last row inserted into the table, as a column
   * named identityName; null where the database has none.
   */
  protected String getIdentitySql(String catalogName, String schemaName, String tableName,
      String identityName) throws Exception {
    return null;
  }

  /** The java.sql.Types code a column of the database's type code is read as. */
  protected int normalizeType(int type) {
    return type;
  }

  /** The java.sql.Types code whose DDL type a column of the type gets. */
  protected int mapSqlType(int sqlType) {
    return sqlType;
  }

  /**
   * A value as the database takes it; inputSet holds the caller's flags (bit 1: an
   * out-of-range value becomes null).
   */
  protected Object convertValue(Object value, int valueType, int inputSet) throws Exception {
    // Only DateParser values change, becoming a Timestamp in timeZone; valueType and inputSet are
    // not used here.
    return value instanceof DateParser ? convertCalendarDate((DateParser) value, timeZone) : value;
  }

  protected void configureStatement(Statement stmt, int fetchSize) throws Exception {
    // executeQuery passes 100 as the fetch size.
    stmt.setFetchSize(fetchSize);
  }

  protected Object readValue(ResultSet rs, int i, int type) throws Exception {
    return rs.getObject(i);
  }

  protected TableInfo[] getTables(String catalogName, String schemaName, boolean findTables)
      throws Exception {
    // Asks for a single table type, TABLE or VIEW, with no name pattern; the callers filter names
    // afterwards with matching.
    return buildTables(new MetaResultSet(connection.getMetaData().getTables(catalogName, schemaName, null,
        new String[] { findTables ? "TABLE" : "VIEW" })), catalogName, schemaName, findTables);
  }

  // ------------------------------------------------------------------ connection

  @Override
  public void setConnectionSource(ConnectionSource source) {
    if (source instanceof ResolveContext) {
      context = (ResolveContext) source;
      context.setConnection(this);
    } else {
      // Keeps the existing context and copies each of the source's properties into it.
      source.getProperties().forEach(context::setProperty);
    }
  }

  public ConnectionCache getCache() {
    if (cache == null) {
      cache = new ConnectionCache(new CapabilityRegistry());
    }
    return cache;
  }

  public TypeMapper getTypeMapper() {
    if (typeMapper == null) {
      typeMapper = createTypeMapper();
    }
    return typeMapper;
  }

  public SqlDialect getDialect() {
    return createDialect();
  }

  protected void ensureConnected() throws Exception {
    // A closed connection is reopened as well as a missing one, so the connector stays usable
    // after close.
    if (connection == null || connection.isClosed()) {
      open();
    }
  }

  @Override
  public void open() throws Exception {
    // the settings, read by name in any case
    HashMap<String, String> props = new HashMap<String, String>(context.getProperties()) {
      @Override
      public String get(Object name) {
        return context.getProperty((String) name);
      }
    };
    // The same URL goes to createDriver and then to connect, and source keeps the driver.
    String url = buildConnectionString(props);
    JdbcDriver driver = createDriver(url, null, props);
    source = driver;
    connection = driver.connect(url);
    // Logged at level 2; getProductName needs the new connection, so this runs only after connect.
    log(StringUtil.format("Connected to {0}.", new String[] { getProductName() }), 2);
  }

  @Override
  public void close() throws Exception {
    if (connection != null) {
      connection.close();
    }
    // Null afterwards, so isConnected returns false and the next metadata or statement call opens
    // again.
    connection = null;
  }

  @Override
  public boolean isConnected() throws Exception {
    return connection != null && !connection.isClosed();
  }

  protected void log(String message, int level) {
    // The message fills a "{0}" pattern and is logged under the class's simple name.
    context.getLogger().log(level, getClass().getSimpleName(), "{0}", new String[] { message });
  }

  // ------------------------------------------------------------------ names

  /** The catalog of the settings, or null. */
  public String getCatalog() {
    return context.getProperty("catalog");
  }

  /** The schema of the settings, or null. */
  public String getSchema() {
    return context.getProperty("schema");
  }

  @Override
  public String getColumnTypeName(boolean autoIncrement, int sqlType, int size, int precision, int scale) {
    // autoIncrement, precision and scale are ignored; only the mapped type and the size pick the
    // name.
    return getDialect().getTypeName(mapSqlType(sqlType), size);
  }

  @Override
  public String quoteIdentifier(String name) {
    // Fills the metadata's identifier format; with the default "\"%s\"", Orders becomes "Orders".
    return String.format(getTableMetadata().identifierFormat, name);
  }

  /** The name of a table as the database's SQL writes it. */
  public String toSqlName(QualifiedName name) {
    TableMetadata meta = getTableMetadata();
    StringBuilder sql = new StringBuilder();
    // Each part is written only when the metadata supports it and the name has it: all three parts
    // give "c"."s"."t", and a bare name gives "t".
    if (meta.supportsCatalogs && !StringUtil.isEmpty(name.getCatalog())) {
      sql.append(quoteIdentifier(name.getCatalog())).append('.');
    }
    if (meta.supportsSchemas && !StringUtil.isEmpty(name.getSchema())) {
      sql.append(quoteIdentifier(name.getSchema())).append('.');
    }
    return sql.append(quoteIdentifier(name.getName())).toString();
  }

  public static boolean isSigned(int type) {
    // Only numeric types count as signed; BIT, character, date and every other type are not.
    switch (type) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
        return true;
      default:
        return false;
    }
  }

  // ------------------------------------------------------------------ metadata

  public String[] getCatalogs() throws Exception {
    ensureConnected();
    List<String> names = new ArrayList<String>();
    // try-with-resources closes the result set even when reading fails.
    try (ResultSet rs = connection.getMetaData().getCatalogs()) {
      while (rs.next()) {
        names.add(rs.getString(1));
      }
    }
    return names.toArray(new String[0]);
  }

  @Override
  public SchemaInfo[] getSchemas(String catalogName) throws Exception {
    ensureConnected();
    List<SchemaInfo> schemas = new ArrayList<SchemaInfo>();
    // catalogName is not used; the schemas of every catalog are listed.
    try (ResultSet rs = connection.getMetaData().getSchemas()) {
      while (rs.next()) {
        // The catalog column here is TABLE_CATALOG, unlike the TABLE_CAT that getCatalogName
        // reads.
        schemas.add(new SchemaInfo(rs.getString("TABLE_CATALOG"), rs.getString("TABLE_SCHEM"), null));
      }
    }
    return schemas.toArray(new SchemaInfo[0]);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String mask) throws Exception {
    ensureConnected();
    return matching(getTables(catalog, schema, true), mask);
  }

  @Override
  public TableInfo[] getViews(String catalog, String schema, String mask) throws Exception {
    ensureConnected();
    return matching(getTables(catalog, schema, false), mask);
  }

  private TableInfo[] matching(TableInfo[] tables, String mask) throws Exception {
    List<TableInfo> kept = new ArrayList<TableInfo>();
    for (TableInfo t : tables) {
      // A null mask keeps every table; otherwise StringUtil.matches decides, with the mask as the
      // pattern.
      if (mask == null || StringUtil.matches(mask, t.getName())) {
        kept.add(t);
      }
    }
    return kept.toArray(new TableInfo[0]);
  }

  protected TableInfo[] buildTables(MetaResultSet meta, String catalogName, String schemaName,
      boolean findTables) throws Exception {
    List<TableInfo> tables = new ArrayList<TableInfo>();
    try {
      while (meta.next()) {
        String name = meta.getString("TABLE_NAME");
        // Null names and names that begin with MSYS, in any case, are skipped.
        if (name != null && !name.toUpperCase().startsWith("MSYS")) {
          // The catalog and schema the caller gives win; the row's own values are read through the
          // hooks only when the caller passed null.
          tables.add(new TableInfo(catalogName != null ? catalogName : getCatalogName(meta),
              schemaName != null ? schemaName : getSchemaName(meta), name, findTables ? "TABLE" : "VIEW"));
        }
      }
    } finally {
      // Closing in finally frees the metadata result set even when a hook throws.
      meta.close();
    }
    return tables.toArray(new TableInfo[0]);
  }

  @Override
  public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName)
      throws Exception {
    ensureConnected();
    DatabaseMetaData meta = connection.getMetaData();
    // The key columns are fetched before buildColumns reads the rows, so each column can be
    // flagged.
    return buildColumns(new MetaResultSet(meta.getColumns(catalogName, schemaName, tableName, null)),
        getIndexColumns(catalogName, schemaName, tableName), catalogName, schemaName, tableName);
  }

  /** The columns of the table's unique indexes. */
  public List<String> getIndexColumns(String catalogName, String schemaName, String tableName)
      throws Exception {
    ensureConnected();
    List<String> keys = new ArrayList<String>();
    // Collects the primary key columns reported by getPrimaryKeys.
    try (ResultSet rs = connection.getMetaData().getPrimaryKeys(catalogName, schemaName, tableName)) {
      while (rs.next()) {
        keys.add(rs.getString("COLUMN_NAME"));
      }
    }
    return keys;
  }

  protected ColumnInfo[] buildColumns(MetaResultSet meta, List<String> keys, String catalogName,
      String schemaName, String tableName) throws Exception {
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    try {
      while (meta.next()) {
        String name = meta.getString("COLUMN_NAME");
        boolean key = false;
        // A case-insensitive match against any key name marks the column as primary key.
        for (String k : keys) {
          key |= k.equalsIgnoreCase(name);
        }
        // VARCHAR and columnNullable are passed to getInt as fallbacks; a column counts as
        // non-null only when NULLABLE equals columnNoNulls, so columnNullableUnknown reads as
        // nullable.
        columns.add(new ColumnInfo(catalogName, schemaName, meta.getString("TABLE_NAME"), name,
            normalizeType(meta.getInt("DATA_TYPE", Types.VARCHAR)), meta.getInt("COLUMN_SIZE", 0),
            meta.getInt("NULLABLE", DatabaseMetaData.columnNullable) != DatabaseMetaData.columnNoNulls,
            key, "YES".equalsIgnoreCase(meta.getString("IS_AUTOINCREMENT"))));
      }
    } finally {
      meta.close();
    }
    return columns.toArray(new ColumnInfo[0]);
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema, String mask) throws Exception {
    ensureConnected();
    List<ProcedureInfo> procedures = new ArrayList<ProcedureInfo>();
    try (ResultSet rs = connection.getMetaData().getProcedures(catalog, schema, mask)) {
      while (rs.next()) {
        procedures.add(new ProcedureInfo(rs.getString("PROCEDURE_CAT"), rs.getString("PROCEDURE_SCHEM"),
            rs.getString("PROCEDURE_NAME"), rs.getString("REMARKS")));
      }
    }
    return procedures.toArray(new ProcedureInfo[0]);
  }

  @Override
  public ParameterDefinition[] getProcedureParameters(String catalog, String schema, String procedure)
      throws Exception {
    ensureConnected();
    List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();
    try (ResultSet rs = connection.getMetaData().getProcedureColumns(catalog, schema, procedure, null)) {
      while (rs.next()) {
        // Ordinals follow the driver's row order starting at 1, so a return value listed first
        // takes ordinal 1.
        ParameterDefinition p = new ParameterDefinition(parameters.size() + 1,
            rs.getString("COLUMN_NAME"), catalog, schema, procedure, null, rs.getInt("COLUMN_TYPE"),
            rs.getInt("DATA_TYPE"), rs.getInt("PRECISION"), rs.getInt("LENGTH"), rs.getString("TYPE_NAME"),
            rs.getInt("NULLABLE") != DatabaseMetaData.procedureNoNulls, false, false, null, rs.getString("REMARKS"));
        p.setScale(rs.getInt("SCALE"));
        parameters.add(p);
      }
    }
    return parameters.toArray(new ParameterDefinition[0]);
  }

  // ------------------------------------------------------------------ tables

  /**
   * Creates dst with the columns of src, each of the database's own type with its size, or
   * precision and scale (and, unless createOnly, copies src's rows into it).
   */
  public QualifiedName copyTable(QualifiedName srcTable, QualifiedName dstTable, boolean createOnly)
      throws Exception {
    ensureConnected();
    StringBuilder columns = new StringBuilder();
    // Columns are read in the driver's order, which becomes the column order of dst.
    try (ResultSet c = connection.getMetaData().getColumns(srcTable.getCatalog(), srcTable.getSchema(),
        srcTable.getName(), null)) {
      while (c.next()) {
        int type = c.getInt("DATA_TYPE");
        // DECIMAL and NUMERIC get (size, digits), character types get (size), and other types stay
        // bare: a NUMERIC column price of size 10 with 2 digits becomes "price" NUMERIC(10, 2).
        columns.append(columns.length() > 0 ? ", " : "").append(quoteIdentifier(c.getString("COLUMN_NAME")))
            .append(' ').append(c.getString("TYPE_NAME")).append(type == Types.DECIMAL || type == Types.NUMERIC
            ? "(" + c.getInt("COLUMN_SIZE") + ", " + c.getInt("DECIMAL_DIGITS") + ")"
            : type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR
            ? "(" + c.getInt("COLUMN_SIZE") + ")" : "");
      }
    }
    // Runs through executeQuery, like every command this class builds.
    executeQuery(command("CREATE TABLE " + toSqlName(dstTable) + " (" + columns + ")"), null, 0);
    if (!createOnly) {
      updateTable(srcTable, dstTable);
    }
    return dstTable;
  }

  /**
   * Merges the rows of src into dst: a row whose key columns match a row of dst replaces it,
   * the others are added.
   */
  public void updateTable(QualifiedName srcTable, QualifiedName dstTable) throws Exception {
    ensureConnected();
    // Column names and keys come from dst, so src must have columns of the same names.
    ColumnInfo[] columns = getColumns(dstTable.getCatalog(), dstTable.getSchema(), dstTable.getName());
    StringBuilder names = new StringBuilder();
    StringBuilder keys = new StringBuilder();
    for (ColumnInfo c : columns) {
      names.append(names.length() > 0 ? ", " : "").append(quoteIdentifier(c.getName()));
      if (c.isPrimaryKey()) {
        // Builds a condition such as D."id" = S."id" AND D."k" = S."k"; D. is later replaced by
        // dst's SQL name.
        keys.append(keys.length() > 0 ? " AND " : "").append("D.").append(quoteIdentifier(c.getName()))
            .append(" = S.").append(quoteIdentifier(c.getName()));
      }
    }
    String dst = toSqlName(dstTable);
    String src = toSqlName(srcTable);
    // Without key columns nothing is deleted and every src row is added, so rows can repeat.
    if (keys.length() > 0) {
      // For dst "t" with key id this reads DELETE FROM "t" WHERE EXISTS (SELECT 1 FROM "s" S WHERE
      // "t"."id" = S."id").
      executeQuery(command("DELETE FROM " + dst + " WHERE EXISTS (SELECT 1 FROM " + src + " S WHERE "
          + keys.toString().replace("D.", dst + ".") + ")"), null, 0);
    }
    // Copies every src row in dst's column order, after the rows that matched a key were removed.
    executeQuery(command("INSERT INTO " + dst + " (" + names + ") SELECT " + names + " FROM " + src), null, 0);
  }

  public void clearTable(QualifiedName table) throws Exception {
    executeQuery(command("DELETE FROM " + toSqlName(table)), null, 0);
  }

  public void dropTable(QualifiedName table) throws Exception {
    executeQuery(command("DROP TABLE " + toSqlName(table)), null, 0);
  }

  private static ResultNode command(String sql) {
    return new ResultNode(new SqlStatement(sql, null, null), 1);
  }

  // ------------------------------------------------------------------ statements

  /**
   * Runs a statement: the SQL text of a command as it is, or a statement tree written in the
   * database's SQL. Parameters are bound in the order they stand. A SELECT on one of the asys_*
   * tables is answered from the local cache (MetaSchemaStatement).
   */
  @Override
  public ResultRows executeQuery(ResultNode query, ParameterList parameters, int executionMode)
      throws Exception {
    SqlStatement sql = query.getSql();
    // Only a SELECT has its table checked against the asys_* names; other statements skip the
    // loop.
    QualifiedName table = sql.getStatement() instanceof SelectQuery ? sql.getFrom() : null;
    for (String meta : table == null ? new String[0] : MetaSchemaStatement.tableNames) {
      if (meta.equalsIgnoreCase(table.getName())) {
        // Answered without opening the database connection.
        return new MetaSchemaStatement().execute(this, sql, parameters);
      }
    }
    ensureConnected();
    List<Object> values = new ArrayList<Object>();
    // Plain text is sent unchanged; a statement tree is written by write, which also fills values.
    String text = sql.getStatement() == null ? sql.getText() : write(sql.getStatement(), parameters, values);
    PreparedStatement st = connection.prepareStatement(text);
    configureStatement(st, 100);
    for (int i = 0; i < values.size(); i++) {
      // JDBC parameters are 1-based, so values[0] binds to the first marker.
      st.setObject(i + 1, values.get(i));
    }
    if (st.execute()) {
      // The statement is not closed here, because the rows are read from its result set.
      return new JdbcRows(st, st.getResultSet(), this);
    }
    // An update count of -1 (no count) is passed through as it is.
    int count = st.getUpdateCount();
    st.close();
    return new AffectedRowsResult(count);
  }

  /**
   * The statement in the database's SQL; the values of its parameters are added in order.
   */
  private String write(ParsedStatement statement, ParameterList parameters, List<Object> values)
      throws Exception {
    TableMetadata meta = getTableMetadata();
    List<Parameter> bound = new ArrayList<Parameter>();
    // The callback runs once for each parameter reference in text order, so bound follows the
    // marker order even when a name repeats.
    String sql = new StatementBuilder(this::quoteIdentifier, p -> {
      Parameter value = parameters == null ? null : parameters.find(p.getParameterName());
      if (value == null) {
        // A referenced parameter with no supplied value fails the whole statement.
        throw new FunctionException("Connection", "The parameter '@" + p.getParameterName() + "' has no value.");
      }
      bound.add(value);
      // Gives @name when the metadata uses named parameters, and the metadata's marker otherwise.
      return meta.namedParameters ? "@" + p.getParameterName() : meta.parameterMarker;
    }, meta.supportsLimit) {
      @Override
      public String quoteTableName(QualifiedName name) {
        return toSqlName(name);
      }
    }.append(statement).toSql();
    for (Parameter value : bound) {
      // Values are converted only after the SQL is built; inputSet 0 sets no flags.
      values.add(convertValue(value.getValue(), value.getType(), 0));
    }
    return sql;
  }

  /**
   * Calls a stored procedure (the statement names it) with the values of its input parameters,
   * by name. It gives the rows the procedure selects, or else one row of its output parameters
   * and return value.
   */
  public ResultRows executeProcedure(SqlStatement procedure, ParameterList values) throws Exception {
    ensureConnected();
    QualifiedName name = procedure.getFrom();
    ParameterDefinition[] definitions = getProcedureParameters(name.getCatalog(), name.getSchema(), name.getName());
    ProcedureParameterMetaData meta = new ProcedureParameterMetaData(new ProcedureInfo(name.getCatalog(),
        name.getSchema(), name.getName(), null, definitions)) { };
    // A first parameter of type procedureColumnReturn makes the call start with {? = call.
    boolean returns = definitions.length > 0 && definitions[0].getDirection() == DatabaseMetaData.procedureColumnReturn;
    StringBuilder call = new StringBuilder(returns ? "{? = call " : "{call ").append(toSqlName(name)).append("(");
    for (int i = returns ? 1 : 0; i < definitions.length; i++) {
      // One ? for each non-return parameter: three definitions with a return value give {? = call
      // "p"(?, ?)}.
      call.append(i > (returns ? 1 : 0) ? ", ?" : "?");
    }
    CallableStatement st = connection.prepareCall(call.append(")}").toString());
    ParameterList columns = new ParameterList();
    // Index i counts the markers, the leading ? of a return value included, so it lines up with
    // definitions[i - 1].
    for (int i = 1; i <= meta.getParameterCount(); i++) {
      int direction = definitions[i - 1].getDirection();
      // Values are looked up by parameter name; a missing one binds null.
      Parameter value = values == null ? null : values.find(meta.getParameterName(i));
      Object given = value == null ? null : value.getValue();
      // a value the client wrote in the statement comes as its literal
      given = given instanceof ColumnValue ? ((ColumnValue) given).getValue() : given;
      Parameter column = new Parameter(direction == DatabaseMetaData.procedureColumnReturn ? "RETURN_VALUE"
          : meta.getParameterName(i), meta.getParameterType(i), given);
      if (direction == DatabaseMetaData.procedureColumnIn || direction == DatabaseMetaData.procedureColumnInOut) {
        // Only IN and INOUT parameters are bound, each converted and set with its column's type.
        st.setObject(i, convertValue(column.getValue(), column.getType(), 0), column.getType());
      }
      if (direction != DatabaseMetaData.procedureColumnIn) {
        // Every parameter that is not IN, the return value included, is registered for output.
        st.registerOutParameter(i, column.getType());
        column.setDirection(direction == DatabaseMetaData.procedureColumnInOut ? TransferMode.MODE_INOUT
            : TransferMode.MODE_OUTPUT);
      }
      columns.add(column);
    }
    // True when the call produced a result set, whose rows are returned instead of the output
    // values.
    boolean selects = st.execute();
    CallableResultSet result = new CallableResultSet(st, columns, this);
    if (selects) {
      return result.getRows();
    }
    ParameterDefinition[] outputs = result.getColumns();
    ColumnInfo[] fields = new ColumnInfo[outputs.length];
    MapResultRow row = new MapResultRow();
    for (int i = 0; i < outputs.length; i++) {
      fields[i] = new ColumnInfo(null, null, null, outputs[i].getName(), Types.VARCHAR, 0, true, false, false);
      // When returns is set, the first output is the return value; each value goes into the single
      // row under its name, typed VARCHAR in fields.
      row.setValue(outputs[i].getName(), i == 0 && returns ? result.getReturnValue(-99)
          : result.getValue(outputs[i].getName(), -99));
    }
    // Closed only after every output value has been read into the row.
    st.close();
    return new ListResultRows(fields, new ArrayList<ResultRow>(List.of(row)), ValueConverter.DEFAULT);
  }

  // ------------------------------------------------------------------ dates

  /** A timestamp read in the time zone. */
  protected Object readDate(ResultSet rs, int i, TimeZone zone) throws Exception {
    // The zone's calendar tells the driver how to build the timestamp for a value stored without a
    // zone.
    return rs.getTimestamp(i, Calendar.getInstance(zone));
  }

  /** The date as a timestamp of the same wall-clock time in the time zone. */
  protected Timestamp convertCalendarDate(DateParser date, TimeZone zone) {
    Calendar c = Calendar.getInstance(zone);
    c.setTime(date.toDate());
    Calendar local = Calendar.getInstance();
    local.setTime(date.toDate());
    // Copies the default zone's wall-clock fields into a calendar of the target zone: 10:00 in the
    // default zone becomes 10:00 in zone, which is a different instant when the two zones differ.
    c.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
        local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
    return new Timestamp(c.getTimeInMillis());
  }
}
