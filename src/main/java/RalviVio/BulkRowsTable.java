package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs row and table statements against one of two connections from the resolve context, chosen by
 * a "#CACHE" suffix on the table name.
 */
public class BulkRowsTable
{
	public static final String LAST_RESULT_INFO = "LastResultInfo";
	public static final String SUCCESS = "Success";
	public static final String ERROR_STATUS_CODE = "ErrorStatusCode";
	public static final String ERROR_MESSAGE = "ErrorMessage";
	public static final String ERROR_DESCRIPTION = "ErrorDescription";

	public BulkRowsTable(ResolveContext paramConnection)
	{
		this.connection = paramConnection;
		ConnectionCaches localConnectionCaches = this.connection.getConnectionCaches();

		this.defaultCache = localConnectionCaches.getDefaultConnection();
		// The cache connection is read from a field, while the default one comes from a getter;
		// resolveTarget picks between them per call.
		this.cache = localConnectionCaches.cacheConnection;
	}

	public Connection getCache(String paramString) throws Exception
	{
		return getCache(new QualifiedName(paramString));
	}

	public Connection getCache(QualifiedName paramQualifiedName) throws Exception
	{
		// resolveTarget always returns a target, so in practice this returns a connection, never
		// null.
		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);
		if (localCacheTarget == null) return null;
		return localCacheTarget.cache;
	}

	public ResultRows queryRows(String paramString)
			throws Exception
	{
		return queryRows(new QualifiedName(paramString));
	}

	public ResultRows queryRows(QualifiedName paramQualifiedName)
			throws Exception
	{
		this.connection.log("Query data from BulkRows table:" + paramQualifiedName.getFullName(), 3);

		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);
		StringBuilder localStringBuilder = new StringBuilder();
		// The resolved name no longer has any "#..." suffix, so the suffix never reaches the SQL
		// text.
		localStringBuilder.append("SELECT * FROM ").append(quoteIdentifier(localCacheTarget, localCacheTarget.qualifiedName));

		ResultNode localResultNode = new ResultNode(SqlStatement.parse(localStringBuilder.toString()), 1);
		// The caller owns the returned rows and must close them; readRows does this in its finally
		// block.
		return localCacheTarget.cache.executeQuery(localResultNode, null, 0);
	}

	public ResultRow[] readRows(String paramString)
			throws Exception
	{
		return readRows(new QualifiedName(paramString));
	}

	public ResultRow[] readRows(QualifiedName paramQualifiedName)
			throws Exception
	{
		ResultRows localResultRows = queryRows(paramQualifiedName);
		try
		{
			// Rows are kept in query order; each holds only the columns whose value could be read
			// as text.
			List localList = new ArrayList();
			FieldDescription[] arrayOfFieldDescription = localResultRows.getFields();

			while (localResultRows.next())
			{
				ResultRow localResultRow = new MapResultRow();
				for (int i = 0; i < arrayOfFieldDescription.length; i++)
				{
					String str = arrayOfFieldDescription[i].getName();
					try
					{
						// Every column is read as type code 12, which withResultColumns pairs with
						// VARCHAR, so all values come back as strings.
						String localValue = (String)localResultRows.getValue(i, 12);
						// A SQL NULL is stored under "null:" plus the column name with an empty
						// value. The plain column name is not set, so NULL stays apart from an
						// empty string.
						if (null == localValue)
							localResultRow.add("null:" + str, "");
						else
							localResultRow.set(str, localValue);
					}
					catch (ValueConversionException localValueConversionException)
					{
						// a value that cannot be read as text is left out of the row
					}
				}
				localList.add(localResultRow);
			}
			return (ResultRow[])localList.toArray(new ResultRow[localList.size()]);
		}
		finally
		{
			// The rows are closed even when reading a value or building a row throws.
			if (localResultRows != null)
				localResultRows.close();
		}
	}

	public void insertRows(String paramString, ResultRow paramResultRow)
			throws Exception
	{
		insertRows(new QualifiedName(paramString), paramResultRow);
	}

	public void insertRows(QualifiedName paramQualifiedName, ResultRow paramResultRow)
			throws Exception
	{
		this.connection.log("Insert data to BulkRows table:" + paramQualifiedName.getFullName(), 3);

		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);

		FieldDescription[] arrayOfFieldDescription = null;
		try
		{
			// The column list comes from the table's metadata, not from the row. A row name the
			// table lacks is ignored, and every table column gets a parameter.
			arrayOfFieldDescription = localCacheTarget.cache.getColumns(localCacheTarget.tableName.getCatalog(), localCacheTarget.tableName.getSchema(), localCacheTarget.tableName.getName());
		}
		catch (Exception localException)
		{
			// Only the message of the metadata failure is kept in the FunctionException.
			throw new FunctionException("", ExceptionUtils.getMessage(localException));
		}

		// An empty column list is treated like a missing table.
		if ((arrayOfFieldDescription == null) || (arrayOfFieldDescription.length <= 0))
		{
			throw ErrorFactory.createException("", "Unable to retrieve columns for table [{0}].", new Object[0]);
		}

		StringBuilder localStringBuilder1 = new StringBuilder();
		StringBuilder localStringBuilder2 = new StringBuilder();
		ParameterList localParameterList = new ParameterList();

		FieldDescription[] arrayOfFieldDescription1 = arrayOfFieldDescription; int i = arrayOfFieldDescription1.length; FieldDescription localFieldDescription;
		for (int j = 0; j < i; j++)
		{
			localFieldDescription = arrayOfFieldDescription1[j];
			if (localStringBuilder1.length() > 0)
			{
				localStringBuilder1.append(", ");
				localStringBuilder2.append(", ");
			}
			String str1 = localFieldDescription.getName();
			localStringBuilder1.append(quoteIdentifier(localCacheTarget, str1));

			// Parameters are named by position. With columns A and B this builds "(A, B) VALUES
			// (@0, @1)".
			String str2 = localParameterList.size() + "";
			localStringBuilder2.append("@" + str2);
			int k = localFieldDescription.getDataType();
			if ("null" == localFieldDescription.getTypeName())
				k = 12;
			// For type code 16 the row value must be non-null, because convertValue calls equals
			// on it.
			Object localValue = convertValue(paramResultRow.get(str1), k, 0);
			localParameterList.add(new Parameter(str2, localFieldDescription.getDataType(), localValue));
		}

		SqlStatement localSqlStatement = SqlStatement.parse("INSERT INTO " + quoteIdentifier(localCacheTarget, localCacheTarget.qualifiedName) + " (" + localStringBuilder1.toString() + ") VALUES (" + localStringBuilder2.toString() + ")");
		try
		{
			DescribeUtil.bindParameters(localSqlStatement, localParameterList, SalesforceCapabilities.settings.get(SettingKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
			// The statement's result is closed at once, since an insert returns no rows.
			localCacheTarget.cache.executeQuery(new ResultNode(localSqlStatement, 1), localParameterList, -100).close();
		}
		catch (Exception localException)
		{
			this.connection.log(ExceptionUtils.getMessage(localException), 3);
			throw localException;
		}
	}

	public void updateRows(String paramString1, ResultRow paramResultRow, String paramString2, String paramString3)
			throws Exception
	{
		updateRows(new QualifiedName(paramString1), paramResultRow, paramString2, paramString3);
	}

	/**
	 * paramString1 is the key column and paramString2 is its value; the WHERE clause matches rows
	 * by that column.
	 */
	public void updateRows(QualifiedName paramQualifiedName, ResultRow paramResultRow, String paramString1, String paramString2)
			throws Exception
	{
		this.connection.log("Update data to BulkRows table:" + paramQualifiedName.getFullName(), 3);

		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);

		FieldDescription[] arrayOfFieldDescription = null;
		try
		{
			arrayOfFieldDescription = localCacheTarget.cache.getColumns(localCacheTarget.tableName.getCatalog(), localCacheTarget.tableName.getSchema(), localCacheTarget.tableName.getName());
		}
		catch (Exception localException1)
		{
			throw localException1;
		}

		if ((arrayOfFieldDescription == null) || (arrayOfFieldDescription.length <= 0))
		{
			throw ErrorFactory.createException("BulkRows", "Unable to retrieve columns for table [{0}].", new Object[0]);
		}

		StringBuilder localStringBuilder = new StringBuilder();
		ParameterList localParameterList = new ParameterList();

		FieldDescription[] arrayOfFieldDescription1 = arrayOfFieldDescription; int i = arrayOfFieldDescription1.length; FieldDescription localFieldDescription;
		for (int j = 0; j < i; j++)
		{
			localFieldDescription = arrayOfFieldDescription1[j];
			// A table column is set only when the row has a name equal to it ignoring case. SET
			// entries follow table column order and use the row's spelling of the name.
			for (String str1 : paramResultRow.getNames())
			{
				if (StringUtil.equalsIgnoreCase(localFieldDescription.getName(), str1))
				{
					if (localStringBuilder.length() > 0)
					{
						localStringBuilder.append(", ");
					}
					localStringBuilder.append(quoteIdentifier(localCacheTarget, str1));
					String str2 = localParameterList.size() + "";
					// With two matched columns a and b this gives "a= @0, b= @1", and the key then
					// takes "@2".
					localStringBuilder.append("= @" + str2);
					Object localValue = convertValue(paramResultRow.get(str1), localFieldDescription.getDataType(), 0);
					localParameterList.add(new Parameter(str2, localFieldDescription.getDataType(), localValue));
				}
			}
		}

		// the key value is passed as a parameter of the WHERE clause
		String keyParameter = localParameterList.size() + "";
		// The key value is bound as type code 12 (text), whatever the key column's type.
		localParameterList.add(new Parameter(keyParameter, 12, paramString2));
		SqlStatement localSqlStatement = SqlStatement.parse("UPDATE " + quoteIdentifier(localCacheTarget, localCacheTarget.qualifiedName) + " SET " + localStringBuilder.toString() + " WHERE " + quoteIdentifier(localCacheTarget, paramString1) + " = @" + keyParameter);
		try
		{
			DescribeUtil.bindParameters(localSqlStatement, localParameterList, SalesforceCapabilities.settings.get(SettingKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
			localCacheTarget.cache.executeQuery(new ResultNode(localSqlStatement, 1), localParameterList, 0).close();
		}
		catch (Exception localException2)
		{
			this.connection.log(ExceptionUtils.getMessage(localException2), 3);
			throw localException2;
		}
	}

	/**
	 * This only deletes rows through clearRows; the table itself stays.
	 */
	public void dropRows(String paramString)
			throws Exception
	{
		clearRows(new QualifiedName(paramString));
	}

	public void clearRows(QualifiedName paramQualifiedName)
			throws Exception
	{
		this.connection.log("Clear data from BulkRows table:" + paramQualifiedName.getFullName(), 3);

		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);
		String str = "DELETE FROM " + quoteIdentifier(localCacheTarget, localCacheTarget.qualifiedName);
		try
		{
			localCacheTarget.cache.executeQuery(new ResultNode(SqlStatement.parse(str), 1), null, 0).close();
		}
		catch (Exception localException)
		{
			this.connection.log(ExceptionUtils.getMessage(localException), 3);
			throw localException;
		}
	}

	public void createTable(String paramString, FieldDescription[] paramArrayOfFieldDescription)
			throws Exception
	{
		createTable(new QualifiedName(paramString), paramArrayOfFieldDescription);
	}

	public void createTable(QualifiedName paramQualifiedName, FieldDescription[] paramArrayOfFieldDescription)
			throws Exception
	{
		this.connection.log("Create BulkRows table:" + paramQualifiedName.getFullName(), 3);

		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);

		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("CREATE TABLE IF NOT EXISTS");
		localStringBuilder.append(quoteIdentifier(localCacheTarget, localCacheTarget.qualifiedName)).append(" ");
		localStringBuilder.append("(");

		int i = 0; for (FieldDescription localFieldDescription : paramArrayOfFieldDescription)
		{
			if (i++ > 0) {
				localStringBuilder.append(", ");
			}
			localStringBuilder.append(quoteIdentifier(localCacheTarget, localFieldDescription.getName())).append(" ");
			// Without a DialectConnection, every column is created as TEXT, and size, precision
			// and scale are dropped.
			localStringBuilder.append(columnType(localCacheTarget, localFieldDescription.isAutoIncrement(), localFieldDescription.getDataType(), localFieldDescription.getColumnSize(), localFieldDescription.getPrecision(), localFieldDescription.getScale()));
		}

		localStringBuilder.append(")");

		SqlStatement localSqlStatement = SqlStatement.parse(localStringBuilder.toString());
		try
		{
			localCacheTarget.cache.executeQuery(new ResultNode(localSqlStatement, 1), null, 0).close();
		}
		catch (Exception localException)
		{
			this.connection.log(ExceptionUtils.getMessage(localException), 3);
			throw localException;
		}
	}

	/**
	 * Creates the LastResultInfo table with only the four result columns.
	 */
	public void createResultsTable()
			throws Exception
	{
		this.connection.log("Create BulkRows Results table.", 3);
		createResults(new FieldDescription[0]);
	}

	/**
	 * The four result columns always come first, with ordinals 0 to 3. Caller columns follow
	 * unchanged, keeping their own ordinals; null counts as none.
	 */
	public FieldDescription[] withResultColumns(FieldDescription[] paramArrayOfFieldDescription)
			throws Exception
	{
		List localList = new ArrayList();
		localList.add(new FieldDescription(0, null, null, "LastResultInfo", "LastResultInfo", "Success", 16, 1, 1, 0, "Boolean", false, false, false, true, false, false, false, null, null, null));

		localList.add(new FieldDescription(1, null, null, "LastResultInfo", "LastResultInfo", "ErrorStatusCode", 4, 10, 10, 0, "INTEGER", false, false, false, true, false, false, false, null, null, null));

		localList.add(new FieldDescription(2, null, null, "LastResultInfo", "LastResultInfo", "ErrorMessage", 12, 2000, 2000, 0, "VARCHAR", false, false, false, true, false, false, false, null, null, null));

		localList.add(new FieldDescription(3, null, null, "LastResultInfo", "LastResultInfo", "ErrorDescription", 12, 2000, 2000, 0, "VARCHAR", false, false, false, true, false, false, false, null, null, null));

		if (paramArrayOfFieldDescription != null)
			for (FieldDescription localFieldDescription : paramArrayOfFieldDescription)
			{
				localList.add(localFieldDescription);
			}
		return (FieldDescription[])localList.toArray(new FieldDescription[localList.size()]);
	}

	public void createResults(FieldDescription[] paramArrayOfFieldDescription)
			throws Exception
	{
		// The table name has no "#CACHE" suffix, so the results table is always created on the
		// default connection.
		createTable("LastResultInfo", withResultColumns(paramArrayOfFieldDescription));
	}

	public boolean tableExists(String paramString)
			throws Exception
	{
		return tableExists(new QualifiedName(paramString));
	}

	public boolean tableExists(QualifiedName paramQualifiedName)
			throws Exception
	{
		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);

		FieldDescription[] arrayOfFieldDescription = null;
		try
		{
			arrayOfFieldDescription = localCacheTarget.cache.getColumns(localCacheTarget.tableName.getCatalog(), localCacheTarget.tableName.getSchema(), localCacheTarget.tableName.getName());
		}
		catch (Exception localException)
		{
			// Any metadata error counts as "table does not exist" instead of being thrown.
			return false;
		}

		if ((arrayOfFieldDescription == null) || (arrayOfFieldDescription.length <= 0))
			return false;
		return true;
	}

	public void dropTable(String paramString)
			throws Exception
	{
		dropTable(new QualifiedName(paramString));
	}

	public void dropTable(QualifiedName paramQualifiedName)
			throws Exception
	{
		this.connection.log("Drop BulkRows table:" + paramQualifiedName.getFullName(), 3);

		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(paramQualifiedName);
		String str = "DROP TABLE IF EXISTS " + quoteIdentifier(localCacheTarget, localCacheTarget.qualifiedName);
		try
		{
			localCacheTarget.cache.executeQuery(new ResultNode(SqlStatement.parse(str), 1), null, 0).close();
		}
		catch (Exception localException)
		{
			this.connection.log(ExceptionUtils.getMessage(localException), 3);
			throw localException;
		}
	}

	public FieldDescription[] getColumns(String paramString1, String paramString2, String paramString3)
			throws Exception
	{
		BulkRowsTable.CacheTarget localCacheTarget = resolveTarget(new QualifiedName(paramString1, paramString2, paramString3));
		// The connection is chosen by the suffix, and getColumns is passed the name without it.
		return localCacheTarget.cache.getColumns(paramString1, paramString2, localCacheTarget.tableName.getName());
	}

	public void reset()
	{
	}

	// a "#CACHE" suffix on the table name selects the cache connection
	private BulkRowsTable.CacheTarget resolveTarget(QualifiedName paramQualifiedName)
			throws Exception
	{
		String str = paramQualifiedName.getName();
		// Everything after the last '#' is removed even when it is not CACHE. For example,
		// "Orders#X" becomes "Orders" on the default connection.
		int i = str.lastIndexOf("#");
		Connection localConnection = this.defaultCache;
		if (i > -1)
		{
			String localString = str.substring(i + 1);
			str = str.substring(0, i);
			if (StringUtil.equalsIgnoreCase(localString, "CACHE")) {
				localConnection = this.cache;
			}
		}
		// The stripped name is passed in two argument positions of the QualifiedName.
		QualifiedName localQualifiedName = new QualifiedName(paramQualifiedName.getCatalog(), paramQualifiedName.getSchema(), str, str);

		String qualifiedName = localQualifiedName.getFullName();
		return new CacheTarget(localConnection, localQualifiedName, qualifiedName);
	}

	private static String quoteIdentifier(BulkRowsTable.CacheTarget paramCacheTarget, String paramString)
			throws Exception
	{
		// Quoting follows the target connection's dialect when it has one; otherwise the
		// registry's global dialect is used.
		if ((paramCacheTarget.cache instanceof DialectConnection)) {
			return ((DialectConnection)paramCacheTarget.cache).quoteIdentifier(paramString);
		}
		return DialectRegistry.getInstance().getDialect().quoteIdentifier(paramString);
	}

	private static String columnType(BulkRowsTable.CacheTarget paramCacheTarget, boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		if ((paramCacheTarget.cache instanceof DialectConnection)) {
			return ((DialectConnection)paramCacheTarget.cache).getColumnTypeName(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
		}
		return "TEXT";
	}

	private Object convertValue(String paramString, int paramInt1, int paramInt2) throws FunctionException
	{
		if (paramInt1 == 16 && paramString != null)
		{
			// Only "1" matches exactly. "y", "yes", "true" and "T" match in any case, and every
			// other string, including "", gives false.
			if ((paramString.equals("1")) || (paramString.equalsIgnoreCase("y")) || (paramString.equalsIgnoreCase("yes")) || (paramString.equalsIgnoreCase("true")) || (paramString.equalsIgnoreCase("T")))
			{
				return Boolean.valueOf(true);
			}

			return Boolean.valueOf(false);
		}

		// Values for any type other than 16 are passed through as the original string.
		return paramString;
	}

	private ResolveContext connection = null;

	private Connection defaultCache = null;
	private Connection cache = null;

	/**
	 * Holds one resolved table name together with the connection it was resolved to.
	 */
	private class CacheTarget
	{
		public final Connection cache;
		public final QualifiedName tableName;
		public final String qualifiedName;

		public CacheTarget(Connection paramConnection, QualifiedName paramQualifiedName, String paramString)
		{
			this.cache = paramConnection;
			this.tableName = paramQualifiedName;
			this.qualifiedName = paramString;
		}
	}
}
