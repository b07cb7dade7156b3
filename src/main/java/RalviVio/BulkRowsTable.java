/*
 * Reads and writes tables on one of two connections taken from the context's ConnectionCaches: the
 * default one, or the cache one when the table name ends in "#CACHE". Each public operation first
 * passes the name through resolveTarget, which strips any '#' suffix and picks the connection. It
 * then builds SQL text, quoting identifiers with that connection's dialect, and runs it with
 * executeQuery on the chosen connection. Writes look up the table's columns on that connection and
 * bind values as numbered parameters. A LastResultInfo table, with four fixed status columns ahead
 * of any caller columns, is created through the same path.
 */
package RalviVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class BulkRowsTable
{
	/**
	 * Name of the results table; the four constants below name its fixed columns and match the
	 * literal strings used in withResultColumns and createResults.
	 */
	public static final String LAST_RESULT_INFO = "LastResultInfo";
	public static final String SUCCESS = "Success";
	public static final String ERROR_STATUS_CODE = "ErrorStatusCode";
	public static final String ERROR_MESSAGE = "ErrorMessage";
	public static final String ERROR_DESCRIPTION = "ErrorDescription";

	/**
	 * Both connections are read from the context once, here, and reused by every later call: the
	 * default connection for plain names and the cacheConnection field for "#CACHE" names.
	 */
	public BulkRowsTable(ResolveContext connection)
	{
		this.connection = connection;
		ConnectionCaches caches = this.connection.getConnectionCaches();

		this.defaultCache = caches.getDefaultConnection();
		this.cache = caches.cacheConnection;
	}

	public Connection getCache(String tableName) throws Exception
	{
		return getCache(new QualifiedName(tableName));
	}

	public Connection getCache(QualifiedName name) throws Exception
	{
		BulkRowsTable.CacheTarget target = resolveTarget(name);
		if (target == null) return null;
		return target.cache;
	}

	public ResultRows queryRows(String tableName)
			throws Exception
	{
		return queryRows(new QualifiedName(tableName));
	}

	/**
	 * Runs SELECT * against the suffix-free full name with no parameters; the caller owns the
	 * returned ResultRows and closes it, as readRows does.
	 */
	public ResultRows queryRows(QualifiedName name)
			throws Exception
	{
		this.connection.log("Query data from BulkRows table:" + name.getFullName(), 3);

		BulkRowsTable.CacheTarget target = resolveTarget(name);
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(quoteIdentifier(target, target.qualifiedName));

		ResultNode query = new ResultNode(SqlStatement.parse(sql.toString()), 1);
		return target.cache.executeQuery(query, null, 0);
	}

	public ResultRow[] readRows(String tableName)
			throws Exception
	{
		return readRows(new QualifiedName(tableName));
	}

	/**
	 * Copies the whole queryRows result into MapResultRow objects, one per row. If queryRows
	 * throws, the exception passes straight out; once rows exist, the finally block closes them
	 * whether the loop ends normally or fails.
	 */
	public ResultRow[] readRows(QualifiedName name)
			throws Exception
	{
		ResultRows rows = queryRows(name);
		try
		{
			List list = new ArrayList();
			FieldDescription[] columns = rows.getFields();

			while (rows.next())
			{
				ResultRow resultRow = new MapResultRow();
				for (int i = 0; i < columns.length; i++)
				{
					String columnName = columns[i].getName();
					try
					{
						// Every column is read as VARCHAR, so all values come back as strings.
						String value = (String)rows.getValue(i, Types.VARCHAR);
						// A NULL is not stored under the column's own name: a NULL in column Id
						// yields the entry "null:Id" with an empty string and no "Id" entry, while
						// non-null text is stored with set under the plain name.
						if (null == value)
							resultRow.add("null:" + columnName, "");
						else
							resultRow.set(columnName, value);
					}
					catch (ValueConversionException e)
					{
						// a value that cannot be read as text is left out of the row
					}
				}
				list.add(resultRow);
			}
			// An empty result gives a zero-length array.
			return (ResultRow[])list.toArray(new ResultRow[list.size()]);
		}
		finally
		{
			if (rows != null)
				rows.close();
		}
	}

	public void insertRows(String tableName, ResultRow row)
			throws Exception
	{
		insertRows(new QualifiedName(tableName), row);
	}

	/**
	 * Builds one INSERT over every column the connection reports for the table, not only the names
	 * present in the row.
	 */
	public void insertRows(QualifiedName name, ResultRow row)
			throws Exception
	{
		this.connection.log("Insert data to BulkRows table:" + name.getFullName(), 3);

		BulkRowsTable.CacheTarget target = resolveTarget(name);

		FieldDescription[] columns = null;
		try
		{
			columns = target.cache.getColumns(target.tableName.getCatalog(), target.tableName.getSchema(), target.tableName.getName());
		}
		catch (Exception e)
		{
			// A metadata failure is rethrown as a FunctionException carrying only the original
			// message.
			throw new FunctionException("", ExceptionUtils.getMessage(e));
		}

		// No column list means the insert stops with an error before any SQL is built.
		if ((columns == null) || (columns.length <= 0))
		{
			throw ErrorFactory.createException("", "Unable to retrieve columns for table [{0}].", new Object[0]);
		}

		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		ParameterList parameters = new ParameterList();

		// Placeholders are named by the running parameter count, so columns Id and Name give
		// INSERT INTO the table (Id, Name) VALUES (@0, @1), with each name quoted and parameters
		// "0" and "1" in the same order.
		for (FieldDescription column : columns)
		{
			if (names.length() > 0)
			{
				names.append(", ");
				values.append(", ");
			}
			String columnName = column.getName();
			names.append(quoteIdentifier(target, columnName));

			String parameterName = parameters.size() + "";
			values.append("@" + parameterName);
			// The local type only steers convertValue; the parameter itself is declared with the
			// column's reported data type.
			int type = column.getDataType();
			if ("null" == column.getTypeName())
				type = Types.VARCHAR;
			Object value = convertValue(row.get(columnName), type, 0);
			parameters.add(new Parameter(parameterName, column.getDataType(), value));
		}

		SqlStatement statement = SqlStatement.parse("INSERT INTO " + quoteIdentifier(target, target.qualifiedName) + " (" + names.toString() + ") VALUES (" + values.toString() + ")");
		try
		{
			// Datetime values are formatted with the SourceDatetimeStringFormat setting, or with
			// the pattern given here when it is unset.
			DescribeUtil.bindParameters(statement, parameters, SalesforceCapabilities.settings.get(SettingKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
			// The result is closed at once; any failure is logged and rethrown unchanged.
			target.cache.executeQuery(new ResultNode(statement, 1), parameters, -100).close();
		}
		catch (Exception e)
		{
			this.connection.log(ExceptionUtils.getMessage(e), 3);
			throw e;
		}
	}

	public void updateRows(String tableName, ResultRow row, String keyColumn, String keyValue)
			throws Exception
	{
		updateRows(new QualifiedName(tableName), row, keyColumn, keyValue);
	}

	/**
	 * keyColumn is the key column and keyValue is its value; the WHERE clause matches rows
	 * by that column.
	 */
	public void updateRows(QualifiedName name, ResultRow row, String keyColumn, String keyValue)
			throws Exception
	{
		this.connection.log("Update data to BulkRows table:" + name.getFullName(), 3);

		BulkRowsTable.CacheTarget target = resolveTarget(name);

		FieldDescription[] columns = null;
		try
		{
			columns = target.cache.getColumns(target.tableName.getCatalog(), target.tableName.getSchema(), target.tableName.getName());
		}
		catch (Exception e)
		{
			throw e;
		}

		if ((columns == null) || (columns.length <= 0))
		{
			throw ErrorFactory.createException("BulkRows", "Unable to retrieve columns for table [{0}].", new Object[0]);
		}

		StringBuilder sql = new StringBuilder();
		ParameterList parameters = new ParameterList();

		// SET entries come from table columns whose names match a row name ignoring case, in table
		// column order, each quoting the row's spelling. For columns Id, Name and City and a row
		// holding name and city, the clause is name= @0, city= @1.
		for (FieldDescription column : columns)
		{
			for (String columnName : row.getNames())
			{
				if (StringUtil.equalsIgnoreCase(column.getName(), columnName))
				{
					if (sql.length() > 0)
					{
						sql.append(", ");
					}
					sql.append(quoteIdentifier(target, columnName));
					String parameterName = parameters.size() + "";
					sql.append("= @" + parameterName);
					Object value = convertValue(row.get(columnName), column.getDataType(), 0);
					parameters.add(new Parameter(parameterName, column.getDataType(), value));
				}
			}
		}

		// the key value is passed as a parameter of the WHERE clause
		String keyParameter = parameters.size() + "";
		// The key value is bound as VARCHAR (text), whatever the key column's type.
		parameters.add(new Parameter(keyParameter, Types.VARCHAR, keyValue));
		// The key placeholder takes the next index after the SET parameters, so the example above
		// ends WHERE key = @2 and updates every row whose key column equals keyValue.
		SqlStatement statement = SqlStatement.parse("UPDATE " + quoteIdentifier(target, target.qualifiedName) + " SET " + sql.toString() + " WHERE " + quoteIdentifier(target, keyColumn) + " = @" + keyParameter);
		try
		{
			DescribeUtil.bindParameters(statement, parameters, SalesforceCapabilities.settings.get(SettingKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
			target.cache.executeQuery(new ResultNode(statement, 1), parameters, 0).close();
		}
		catch (Exception e)
		{
			this.connection.log(ExceptionUtils.getMessage(e), 3);
			throw e;
		}
	}

	/**
	 * Delegates to clearRows, so the rows are deleted and the table stays.
	 */
	public void dropRows(String tableName)
			throws Exception
	{
		clearRows(new QualifiedName(tableName));
	}

	public void clearRows(QualifiedName name)
			throws Exception
	{
		this.connection.log("Clear data from BulkRows table:" + name.getFullName(), 3);

		BulkRowsTable.CacheTarget target = resolveTarget(name);
		String sql = "DELETE FROM " + quoteIdentifier(target, target.qualifiedName);
		try
		{
			target.cache.executeQuery(new ResultNode(SqlStatement.parse(sql), 1), null, 0).close();
		}
		catch (Exception e)
		{
			this.connection.log(ExceptionUtils.getMessage(e), 3);
			throw e;
		}
	}

	public void createTable(String tableName, FieldDescription[] columns)
			throws Exception
	{
		createTable(new QualifiedName(tableName), columns);
	}

	/**
	 * IF NOT EXISTS leaves an existing table of this name as it is.
	 */
	public void createTable(QualifiedName name, FieldDescription[] columns)
			throws Exception
	{
		this.connection.log("Create BulkRows table:" + name.getFullName(), 3);

		BulkRowsTable.CacheTarget target = resolveTarget(name);

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS");
		sql.append(quoteIdentifier(target, target.qualifiedName)).append(" ");
		sql.append("(");

		// Each column becomes its quoted name, a space and the type from columnType; the counter
		// only decides whether a comma comes first.
		int i = 0; for (FieldDescription column : columns)
		{
			if (i++ > 0) {
				sql.append(", ");
			}
			sql.append(quoteIdentifier(target, column.getName())).append(" ");
			sql.append(columnType(target, column.isAutoIncrement(), column.getDataType(), column.getColumnSize(), column.getPrecision(), column.getScale()));
		}

		sql.append(")");

		SqlStatement statement = SqlStatement.parse(sql.toString());
		try
		{
			target.cache.executeQuery(new ResultNode(statement, 1), null, 0).close();
		}
		catch (Exception e)
		{
			this.connection.log(ExceptionUtils.getMessage(e), 3);
			throw e;
		}
	}

	/**
	 * Creates LastResultInfo holding just the four fixed status columns.
	 */
	public void createResultsTable()
			throws Exception
	{
		this.connection.log("Create BulkRows Results table.", 3);
		createResults(new FieldDescription[0]);
	}

	/**
	 * Returns Success (BOOLEAN), ErrorStatusCode (INTEGER), ErrorMessage and ErrorDescription
	 * (VARCHAR of 2000) at positions 0 to 3, followed by the extra columns unchanged and in their
	 * given order; a null extra yields just the four.
	 */
	public FieldDescription[] withResultColumns(FieldDescription[] extra)
			throws Exception
	{
		List list = new ArrayList();
		list.add(new FieldDescription(0, null, null, "LastResultInfo", "LastResultInfo", "Success", Types.BOOLEAN, 1, 1, 0, "Boolean", false, false, false, true, false, false, false, null, null, null));

		list.add(new FieldDescription(1, null, null, "LastResultInfo", "LastResultInfo", "ErrorStatusCode", Types.INTEGER, 10, 10, 0, "INTEGER", false, false, false, true, false, false, false, null, null, null));

		list.add(new FieldDescription(2, null, null, "LastResultInfo", "LastResultInfo", "ErrorMessage", Types.VARCHAR, 2000, 2000, 0, "VARCHAR", false, false, false, true, false, false, false, null, null, null));

		list.add(new FieldDescription(3, null, null, "LastResultInfo", "LastResultInfo", "ErrorDescription", Types.VARCHAR, 2000, 2000, 0, "VARCHAR", false, false, false, true, false, false, false, null, null, null));

		if (extra != null)
			for (FieldDescription column : extra)
			{
				list.add(column);
			}
		return (FieldDescription[])list.toArray(new FieldDescription[list.size()]);
	}

	public void createResults(FieldDescription[] columns)
			throws Exception
	{
		createTable("LastResultInfo", withResultColumns(columns));
	}

	public boolean tableExists(String tableName)
			throws Exception
	{
		return tableExists(new QualifiedName(tableName));
	}

	/**
	 * True only when the metadata lookup succeeds and reports at least one column; an exception,
	 * null or empty list gives false.
	 */
	public boolean tableExists(QualifiedName name)
			throws Exception
	{
		BulkRowsTable.CacheTarget target = resolveTarget(name);

		FieldDescription[] columns = null;
		try
		{
			columns = target.cache.getColumns(target.tableName.getCatalog(), target.tableName.getSchema(), target.tableName.getName());
		}
		catch (Exception e)
		{
			return false;
		}

		if ((columns == null) || (columns.length <= 0))
			return false;
		return true;
	}

	public void dropTable(String tableName)
			throws Exception
	{
		dropTable(new QualifiedName(tableName));
	}

	public void dropTable(QualifiedName name)
			throws Exception
	{
		this.connection.log("Drop BulkRows table:" + name.getFullName(), 3);

		BulkRowsTable.CacheTarget target = resolveTarget(name);
		String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(target, target.qualifiedName);
		try
		{
			target.cache.executeQuery(new ResultNode(SqlStatement.parse(sql), 1), null, 0).close();
		}
		catch (Exception e)
		{
			this.connection.log(ExceptionUtils.getMessage(e), 3);
			throw e;
		}
	}

	public FieldDescription[] getColumns(String catalog, String schema, String table)
			throws Exception
	{
		BulkRowsTable.CacheTarget target = resolveTarget(new QualifiedName(catalog, schema, table));
		// The connection is chosen by the suffix, and getColumns is passed the name without it.
		return target.cache.getColumns(catalog, schema, target.tableName.getName());
	}

	public void reset()
	{
	}

	// a "#CACHE" suffix on the table name selects the cache connection
	private BulkRowsTable.CacheTarget resolveTarget(QualifiedName name)
			throws Exception
	{
		String tableName = name.getName();
		// Only text after the last '#' counts as the suffix. Any suffix is cut off, but only
		// CACHE, in any case, switches connection: "Orders#cache" gives Orders on the cache
		// connection, "Orders#tmp" gives Orders on the default connection.
		int i = tableName.lastIndexOf("#");
		Connection chosen = this.defaultCache;
		if (i > -1)
		{
			String suffix = tableName.substring(i + 1);
			tableName = tableName.substring(0, i);
			if (StringUtil.equalsIgnoreCase(suffix, "CACHE")) {
				chosen = this.cache;
			}
		}
		// Catalog and schema pass through unchanged; the full name built here is what the SQL
		// statements quote.
		QualifiedName resolved = new QualifiedName(name.getCatalog(), name.getSchema(), tableName, tableName);

		String qualifiedName = resolved.getFullName();
		return new CacheTarget(chosen, resolved, qualifiedName);
	}

	/**
	 * A connection that has its own dialect quotes the identifier itself; otherwise the registry's
	 * current dialect does. Whole qualified names go through here as one identifier, just as
	 * column names do.
	 */
	private static String quoteIdentifier(BulkRowsTable.CacheTarget target, String identifier)
			throws Exception
	{
		if ((target.cache instanceof DialectConnection)) {
			return ((DialectConnection)target.cache).quoteIdentifier(identifier);
		}
		return DialectRegistry.getInstance().getDialect().quoteIdentifier(identifier);
	}

	/**
	 * Without a DialectConnection every column is declared TEXT, whatever its type, size or
	 * auto-increment flag.
	 */
	private static String columnType(BulkRowsTable.CacheTarget target, boolean autoIncrement, int type, int size, int precision, int scale)
	{
		if ((target.cache instanceof DialectConnection)) {
			return ((DialectConnection)target.cache).getColumnTypeName(autoIncrement, type, size, precision, scale);
		}
		return "TEXT";
	}

	/**
	 * Only a non-null BOOLEAN value is converted: exactly "1", or y, yes, true or T in any case,
	 * gives true; every other string, including "0" and "", gives false. A null value stays null.
	 */
	private Object convertValue(String value, int type, int paramInt2) throws FunctionException
	{
		if (type == Types.BOOLEAN && value != null)
		{
			if ((value.equals("1")) || (value.equalsIgnoreCase("y")) || (value.equalsIgnoreCase("yes")) || (value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("T")))
			{
				return Boolean.valueOf(true);
			}

			return Boolean.valueOf(false);
		}

		// Values for any type other than BOOLEAN are passed through as the original string.
		return value;
	}

	/**
	 * Supplies logging and, at construction, the ConnectionCaches.
	 */
	private ResolveContext connection = null;

	private Connection defaultCache = null;
	private Connection cache = null;

	/**
	 * What resolveTarget returns: the chosen connection, the name with any '#' suffix removed, and
	 * that name's full form for SQL text.
	 */
	private class CacheTarget
	{
		public final Connection cache;
		public final QualifiedName tableName;
		public final String qualifiedName;

		public CacheTarget(Connection cache, QualifiedName tableName, String qualifiedName)
		{
			this.cache = cache;
			this.tableName = tableName;
			this.qualifiedName = qualifiedName;
		}
	}
}
