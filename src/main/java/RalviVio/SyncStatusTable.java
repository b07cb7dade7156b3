/*
 * Keeps a per-query sync status record in the CDATA_SYNC_STATUS table: last modification time,
 * last run time, status, info text and affected row count. create decides where that table lives:
 * on the caller's own connection, on one built from dedicated status settings, or in an embedded
 * Derby database. load reads the matching rows into an in-memory list that moveNext and the
 * getters then walk, while save upserts a row and delete removes one. Every database call runs
 * under one static lock and opens and closes its own connection unless a shared one was chosen.
 * The table's cached column layout selects between a Query/Source/Destination-keyed layout and a
 * TableName-keyed layout.
 */
package RalviVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Instances come only from create. Call load before moveNext and the getters, because entries
 * stays null until then.
 */
class SyncStatusTable
{
    /**
     * The lock is static, so load, save and delete are serialized across every instance in the
     * JVM, not just within one table object.
     */
    private static final Object LOCK = new Object();
    /**
     * Matches the VARCHAR(4000) width used when the table is created. It bounds the Info text,
     * query keys (see hashLongKey) and connection keys.
     */
    private static final int MAX_INFO_LENGTH = 4000;
    /**
     * Marks a stored Query value that is a digest of a longer key rather than the key itself.
     */
    private static final String HASH_PREFIX = "MD5:";

    private static final String TABLE_NAME = "CDATA_SYNC_STATUS";
    private static final String SOURCE_COLUMN = "Source";
    private static final String DESTINATION_COLUMN = "Destination";
    private static final String QUERY_COLUMN = "Query";
    private static final String TABLE_NAME_COLUMN = "TableName";
    private static final String LAST_MOD_TIME_COLUMN = "LastModTime";
    private static final String LAST_RUN_TIME_COLUMN = "LastRunTime";
    private static final String STATUS_COLUMN = "Status";
    private static final String INFO_COLUMN = "Info";
    private static final String AFFECTED_ROWS_COLUMN = "AffectedRows";
    private static final String OTHER_COLUMN = "Other";

    /**
     * When non-null, this is the caller's connection: openConnection hands it out and
     * closeConnection never closes it. When null, providerName and connectionString are used to
     * open a fresh connection for each call.
     */
    private Connection connection;
    private String providerName;
    private String connectionString;
    private ConnectionSource context;
    /**
     * Column layout of the status table, cached after the first successful probe or creation.
     * While it is null, hasColumn reports false for every column.
     */
    private TableSchema schemaTable = null;
    private List<SyncStatusEntry> entries;
    /**
     * Index into entries. It is -1 after each load and until the first successful moveNext.
     */
    private int cursor = -1;
    /**
     * Connection key of the caller's connection, used as a filter on the Source column. It is null
     * when no key properties are known or the connection string cannot be parsed, and then no
     * Source filter is added.
     */
    private String sourceValue;
    /**
     * Set only for an ExtendedConnection whose settings are enabled. It is used as a Destination
     * filter only when no shared connection is in use.
     */
    private String destinationValue;

    private SyncStatusTable()
    {
    }

    /**
     * Chooses the status table's connection in one of three ways. With no status settings at all,
     * it uses the caller's connection when that connection allows writes and table creation, and
     * otherwise an embedded Derby database. With status settings equal to the main settings, it
     * uses the caller's connection unless that connection asks for a separate one. Otherwise it
     * uses the status settings, filling each missing one from the main settings. It then computes
     * the source and destination keys.
     */
    public static SyncStatusTable create(ResolveContext context, ConnectionParams params) throws Exception
    {
        SyncStatusTable statusTable = new SyncStatusTable();
        statusTable.context = context;
        Connection outerConnection = context.getConnection(false);
        // Both status settings empty means nothing dedicated was configured, so the outer
        // connection's reported permissions decide.
        if (StringUtil.isEmpty(params.statusProviderName) && StringUtil.isEmpty(params.statusConnectionString)) { // no dedicated status connection configured
            // Reusing the outer connection makes it the shared connection, so closeConnection will
            // leave it open after each call.
            if (hasDmlPermissions(outerConnection))
                statusTable.connection = outerConnection;
            else {
                // The Derby fallback stores the table under the environment directory, and
                // buildDerbyUrl adds create=true so the database is made on first open.
                statusTable.providerName = "org.apache.derby.jdbc.EmbeddedDriver";
                statusTable.connectionString = buildDerbyUrl(context);
            }
        } else if (StringUtil.areEqual(params.statusProviderName, params.providerName) && StringUtil.areEqual(params.statusConnectionString, params.connectionString)) {
            /* the status connection settings are the same as the main connection settings */
            if (outerConnection.getInfo().separateConnection) {
                // Same settings, but the connection reports that it wants a separate connection,
                // so a new one is opened per call from those same settings instead of sharing.
                statusTable.providerName = params.statusProviderName;
                statusTable.connectionString = params.statusConnectionString;
            } else
                statusTable.connection = outerConnection;
        } else {
            // Each setting falls back on its own. For example, a status provider with an empty
            // status connection string keeps that provider but takes the main connection string.
            if (StringUtil.isEmpty(params.statusProviderName))
                statusTable.providerName = params.providerName;
            else
                statusTable.providerName = params.statusProviderName;
            if (StringUtil.isEmpty(params.statusConnectionString))
                statusTable.connectionString = params.connectionString;
            else
                statusTable.connectionString = params.statusConnectionString;
        }

        // The source key combines the key-property list from the capability registry with the
        // context's connection string. Only the listed properties that are present end up in the
        // key.
        statusTable.sourceValue = buildConnectionKey(SalesforceCapabilities.capabilityRegistry.lookup(ConnectionProperty.KeyProperties), context.getConnectionString(true, false), context.getLogger());

        if (outerConnection instanceof ExtendedConnection) {
            if (((ExtendedConnection)outerConnection).getSettings().enabled) {
                // For an enabled ExtendedConnection, the key-property list comes from the
                // connection itself (sys_sqlinfo) rather than from the registry. Either query
                // failing yields an empty list or empty properties, and then a null destination
                // key.
                String[] sourceProps = loadKeyProperties(outerConnection, context.getLogger());
                String conString = params.connectionString;

                statusTable.destinationValue =
                        buildConnectionKey(sourceProps, loadConnectionProperties(outerConnection, context.getLogger()), context.getLogger());
            }
        }
        return statusTable;
    }

    /**
     * Replaces any earlier results with the rows matching the key. Failures are only logged,
     * leaving entries empty or holding the rows read before the error, so a caller sees "no
     * status" rather than an exception.
     */
    public void load(String key) throws Exception
    {
        entries = new ArrayList<SyncStatusEntry>();
        cursor = -1;
        ResultRows rows = null;
        String originalKey = key;
        // The possibly hashed key is matched against the Query column. The original text is still
        // passed along because the TableName layout parses it as SQL.
        key = hashLongKey(key);
        synchronized (LOCK)
        {
            Connection outerConnection = null;
            try
            {
                outerConnection = openConnection();
                // The probe does not create the table, so a missing table ends the load with an
                // empty list. The finally block still closes the connection on this early return.
                if (!hasRow(outerConnection, false))
                    return;
                rows = queryRow(outerConnection, originalKey, key);
                int sourceOrdinal;
                int destinationOrdinal;
                int queryOrdinal;
                int tableNameOrdinal;
                int lastModTimeOrdinal;
                int lastRunTimeOrdinal;
                int infoOrdinal;
                int statusOrdinal;
                int affectedRowsOrdinal;
                int otherOrdinal;
                {
                    {
                        // Ordinals come from the fields actually returned, so a table lacking some
                        // columns still loads. Any column reported as -1 is simply not read.
                        TableSchema schemas = new TableSchema(rows.getFields());
                        sourceOrdinal = schemas.indexOf(SOURCE_COLUMN, null);
                        destinationOrdinal = schemas.indexOf(DESTINATION_COLUMN, null);
                        queryOrdinal = schemas.indexOf(QUERY_COLUMN, null);
                        tableNameOrdinal = schemas.indexOf(TABLE_NAME_COLUMN, null);
                        lastModTimeOrdinal = schemas.indexOf(LAST_MOD_TIME_COLUMN, null);
                        lastRunTimeOrdinal = schemas.indexOf(LAST_RUN_TIME_COLUMN, null);
                        infoOrdinal = schemas.indexOf(INFO_COLUMN, null);
                        statusOrdinal = schemas.indexOf(STATUS_COLUMN, null);
                        affectedRowsOrdinal = schemas.indexOf(AFFECTED_ROWS_COLUMN, null);
                        otherOrdinal = schemas.indexOf(OTHER_COLUMN, null);
                    }
                    while (rows.next())
                    {
                        SyncStatusEntry entry = new SyncStatusEntry();

                        if (lastModTimeOrdinal > -1)
                        {
                            // The value is cast straight to DateParser, so the connection must
                            // return that type for a TIMESTAMP read. A null leaves the field null.
                            Object ts = rows.getValue(lastModTimeOrdinal, Types.TIMESTAMP);
                            if (ts != null) {
                                entry.lastModTime = (DateParser)ts;
                            }
                        }
                        if (lastRunTimeOrdinal > -1)
                        {
                            Object ts = rows.getValue(lastRunTimeOrdinal, Types.TIMESTAMP);
                            if (ts != null) {
                                entry.lastRunTime = (DateParser)ts;
                            }
                        }
                        if (affectedRowsOrdinal > -1)
                        {
                            Object ar = rows.getValue(affectedRowsOrdinal, Types.INTEGER);
                            if (ar != null) {
                                // A null or missing AffectedRows leaves the entry's default of 0,
                                // so getAffectedRows cannot tell "none recorded" from zero.
                                entry.affectedRows = (Integer)ar;
                            }
                        }
                        if (infoOrdinal > -1) {
                            entry.info = (String)rows.getValue(infoOrdinal, Types.VARCHAR);
                        }
                        if (statusOrdinal > -1) {
                            entry.status = (String)rows.getValue(statusOrdinal, Types.VARCHAR);
                        }

                        // In the TableName layout the query is synthesized from the table name;
                        // for example, TableName Account gives "REPLICATE [Account]". Source,
                        // Destination and Other are not read in that case.
                        if (tableNameOrdinal > -1) // table layout keyed by table name
                        {
                            String tableName = (String)rows.getValue(tableNameOrdinal, Types.VARCHAR);
                            entry.query = StringUtil.format("REPLICATE [{0}]", new String[] { tableName });
                        } else
                        {
                            if (queryOrdinal > -1)
                                entry.query = (String)rows.getValue(queryOrdinal, Types.VARCHAR);
                            if (sourceOrdinal > -1)
                                entry.source = (String)rows.getValue(sourceOrdinal, Types.VARCHAR);
                            if (destinationOrdinal > -1)
                                entry.destination = (String)rows.getValue(destinationOrdinal, Types.VARCHAR);
                            if (otherOrdinal > -1)
                                entry.other = (String)rows.getValue(otherOrdinal, Types.VARCHAR);
                        }
                        entries.add(entry);
                    }
                }
            } catch (Exception ex)
            {
                // The error is logged at level 2 with the original, unhashed key and is not
                // rethrown.
                if (context != null && context.getLogger() != null)
                    context.getLogger().log(2, "", "Loading Sync status DataContext for '{0}' query has failed. Error:{1}",
                            new String[] { originalKey, ExceptionUtils.getMessage(ex) });
            } finally
            {
                if (rows != null)
                    try
                    {
                        // A close failure is swallowed, so it cannot hide the load result or skip
                        // closing the connection.
                        rows.close();
                    } catch (Exception ignored)
                    {
                    }
                closeConnection(outerConnection);
            }
        }
    }

    /**
     * Advances through the loaded entries. It returns false before any load and after the last
     * entry, leaving the cursor on the last valid entry.
     */
    public boolean moveNext()
    {
        if (entries == null)
            return false;
        if (cursor + 1 < entries.size())
        {
            ++cursor;
            return true;
        }
        return false;
    }

    /**
     * Every getter reads the entry at the cursor, so moveNext must have returned true first. With
     * the cursor at -1, ArrayList.get throws IndexOutOfBoundsException.
     */
    public DateParser getLastModTime() throws Exception
    {
        return entries.get(cursor).lastModTime;
    }

    public DateParser getLastRunTime() throws Exception
    {
        return entries.get(cursor).lastRunTime;
    }

    public String getStatus() throws Exception
    {
        return entries.get(cursor).status;
    }

    public String getInfo() throws Exception
    {
        return entries.get(cursor).info;
    }

    public int getAffectedRows() throws Exception
    {
        // This is 0 when the column is absent or the stored value was null.
        return entries.get(cursor).affectedRows;
    }

    public String getQuery() throws Exception
    {
        return entries.get(cursor).query;
    }

    public String getSource() throws Exception
    {
        return entries.get(cursor).source;
    }

    public String getDestination() throws Exception
    {
        return entries.get(cursor).destination;
    }

    public String getOther() throws Exception
    {
        return entries.get(cursor).other;
    }

    /**
     * Upserts the status row for the key. The table is created first if it is missing, a row
     * lookup then picks UPDATE or INSERT, and the statement is built from parameters to fit
     * whichever layout the table has. Any failure is logged and rethrown. info must be non-null,
     * since its length is read in both branches.
     */
    public void save(String originalKey, DateParser ts, DateParser lastRunTime, String status, String info, int affectedRows, String other) throws Exception
    {
        synchronized (LOCK)
        {
            Connection outerConnection = null;
            ResultRows rows = null;

            String key = hashLongKey(originalKey);
            try
            {
                outerConnection = openConnection();
                // Called with createTable true, so a missing table is created with the full Query
                // layout. A creation failure throws out of save, while the boolean result itself
                // is not needed here.
                hasRow(outerConnection, true);

                ExpressionList<ColumnExpr> columns = new ExpressionList<ColumnExpr>();
                ParameterList parameters = new ParameterList();
                Criteria criteria = null;

                ParsedStatement statement;
                // A failure of this lookup fails the save, rather than inserting a second row.
                boolean hasRow = hasRow(outerConnection, originalKey, key);
                if (hasRow) //update
                {
                    UpdateStatement updateStatement = new UpdateStatement(null);
                    statement = updateStatement;

                    updateStatement.setTable(new QualifiedName(TABLE_NAME));
                    // A null modification time is left out of the SET list, so an update keeps the
                    // stored LastModTime.
                    if (ts != null)
                        addParameter(columns, parameters, LAST_MOD_TIME_COLUMN, Types.TIMESTAMP, ts);
                    addParameter(columns, parameters, LAST_RUN_TIME_COLUMN, Types.TIMESTAMP, lastRunTime);
                    addParameter(columns, parameters, STATUS_COLUMN, Types.VARCHAR, status);
                    // Truncated to the column width; for example, 4500 characters of info are
                    // stored as the first 4000.
                    if (info.length() > MAX_INFO_LENGTH)
                    {
                        info = info.substring(0, MAX_INFO_LENGTH);
                    }
                    addParameter(columns, parameters, INFO_COLUMN, Types.VARCHAR, info);

                    // The Query layout updates AffectedRows and Other too. The WHERE clause
                    // matches the same Query/Source/Destination combination that queryRow used to
                    // find the row, so the update hits that row.
                    if (hasColumn(SOURCE_COLUMN))
                    {
                        addParameter(columns, parameters, AFFECTED_ROWS_COLUMN, Types.INTEGER, affectedRows);
                        addParameter(columns, parameters, OTHER_COLUMN, Types.VARCHAR, other);
                        criteria = addCondition(criteria, parameters, QUERY_COLUMN, Types.VARCHAR, key);
                        if (!StringUtil.isEmpty(sourceValue))
                            criteria = addCondition(criteria, parameters, SOURCE_COLUMN, Types.VARCHAR, sourceValue);
                        // The Destination filter is applied only when connections are opened per
                        // call, consistently with queryRow and delete, so rows written through a
                        // shared connection are matched without it.
                        if (connection == null && !StringUtil.isEmpty(destinationValue))
                            criteria = addCondition(criteria, parameters, DESTINATION_COLUMN, Types.VARCHAR, destinationValue);
                    } else
                    {
                        // In the TableName layout the key is parsed as SQL and the statement's
                        // table name is the row key. When no statement can be parsed, the possibly
                        // hashed key itself is used.
                        ParsedStatement parsedStatement = SqlStatement.parse(originalKey).getStatement();
                        String tableName = parsedStatement == null ? key : parsedStatement.getTableName();
                        // Older TableName-layout tables may lack AffectedRows, so it is written
                        // only when the cached schema has it.
                        if (hasColumn(AFFECTED_ROWS_COLUMN))
                            addParameter(columns, parameters, AFFECTED_ROWS_COLUMN, Types.INTEGER, affectedRows);
                        criteria = addCondition(criteria, parameters, TABLE_NAME_COLUMN, Types.VARCHAR, tableName);
                    }
                } else //insert
                {
                    InsertStatement insertStatement = new InsertStatement(null);
                    statement = insertStatement;

                    insertStatement.setTable(new QualifiedName(TABLE_NAME));
                    // An insert with a null modification time leaves LastModTime unset in the new
                    // row.
                    if (ts != null)
                        addParameter(columns, parameters, LAST_MOD_TIME_COLUMN, Types.TIMESTAMP, ts);
                    addParameter(columns, parameters, LAST_RUN_TIME_COLUMN, Types.TIMESTAMP, lastRunTime);
                    addParameter(columns, parameters, STATUS_COLUMN, Types.VARCHAR, status);
                    if (info.length() > MAX_INFO_LENGTH)
                    {
                        info = info.substring(0, MAX_INFO_LENGTH);
                    }
                    addParameter(columns, parameters, INFO_COLUMN, Types.VARCHAR, info);

                    if (hasColumn(SOURCE_COLUMN))
                    {
                        // Source and Destination are inserted even when they are null, because the
                        // insert has no filter that needs them.
                        addParameter(columns, parameters, SOURCE_COLUMN, Types.VARCHAR, sourceValue);

                        addParameter(columns, parameters, DESTINATION_COLUMN, Types.VARCHAR, destinationValue);

                        addParameter(columns, parameters, QUERY_COLUMN, Types.VARCHAR, key);
                        addParameter(columns, parameters, AFFECTED_ROWS_COLUMN, Types.INTEGER, affectedRows);
                        addParameter(columns, parameters, OTHER_COLUMN, Types.VARCHAR, other);
                    } else
                    {
                        ParsedStatement parsedStatement = SqlStatement.parse(originalKey).getStatement();
                        // The TableName value is derived the same way as in the update branch, so
                        // a later update or delete finds this row.
                        addParameter(columns, parameters, TABLE_NAME_COLUMN, Types.VARCHAR, parsedStatement == null ? key : parsedStatement.getTableName());

                        if (hasColumn(AFFECTED_ROWS_COLUMN))
                            addParameter(columns, parameters, AFFECTED_ROWS_COLUMN, Types.INTEGER, affectedRows);
                    }
                }
                // For an insert, criteria is still null, so the statement gets no WHERE clause.
                statement.setColumns(columns);
                statement.setWhere(criteria);

                // The statement object is rendered to SQL text and parsed again for execution. The
                // p_ and cp_ parameters are then bound by name.
                StatementBuilder builder = StatementBuilder.create();
                builder.append(statement);
                try
                {
                    // Any returned rows are closed at once, since only the side effect of the
                    // statement matters.
                    rows = outerConnection.executeQuery(new ResultNode(SqlStatement.parse(builder.toSql()), 1), parameters, 0);
                } finally
                {
                    if (rows != null)
                        rows.close();
                }
            } catch (Exception ex)
            {
                if (context != null && context.getLogger() != null)
                    context.getLogger().log(2, "", "Upserting Sync status DataContext for '{0}' query has failed. Error:{1}",
                            new String[] { originalKey, ExceptionUtils.getMessage(ex) });
                // Unlike load, save rethrows, so callers learn that the status was not recorded.
                throw ex;
            } finally
            {
                closeConnection(outerConnection);
            }
        }
    }

    /**
     * Deletes the status row for the key using the same matching rules as save. A missing table or
     * an empty key is a no-op, and failures are logged and rethrown.
     */
    public void delete(String originalKey) throws Exception
    {
        synchronized (LOCK)
        {
            Connection outerConnection = null;
            ResultRows rows = null;
            String key = hashLongKey(originalKey);
            try
            {
                outerConnection = openConnection();
                // The check runs after opening, so the finally block still closes the connection
                // on this return.
                if (StringUtil.isEmpty(key))
                    return;
                // The probe does not create the table: with no table there is nothing to delete.
                if (hasRow(outerConnection, false))
                {
                    ParameterList parameters = new ParameterList();
                    DeleteStatement deleteStatement = new DeleteStatement(null);
                    Criteria criteria = null;
                    deleteStatement.setTable(new QualifiedName(TABLE_NAME));
                    if (hasColumn(SOURCE_COLUMN))
                    {
                        criteria = addCondition(criteria, parameters, QUERY_COLUMN, Types.VARCHAR, key);
                        if (!StringUtil.isEmpty(sourceValue))
                            criteria = addCondition(criteria, parameters, SOURCE_COLUMN, Types.VARCHAR, sourceValue);
                        if (connection == null && !StringUtil.isEmpty(destinationValue))
                            criteria = addCondition(criteria, parameters, DESTINATION_COLUMN, Types.VARCHAR, destinationValue);
                    } else
                    {
                        ParsedStatement parsedStatement = SqlStatement.parse(originalKey).getStatement();

                        criteria = addCondition(criteria, parameters, TABLE_NAME_COLUMN, Types.VARCHAR, parsedStatement == null ? key : parsedStatement.getTableName());
                    }
                    deleteStatement.setWhere(criteria);

                    StatementBuilder builder = StatementBuilder.create();
                    // The cast picks the ParsedStatement form of append for the delete statement.
                    builder.append((ParsedStatement) deleteStatement);
                    rows = outerConnection.executeQuery(new ResultNode(SqlStatement.parse(builder.toSql()), 1), parameters, 0);
                }
            } catch (Exception ex)
            {
                if (context != null && context.getLogger() != null)
                    context.getLogger().log(2, "", "Deleting Sync status DataContext for '{0}' query has failed. Error:{1}",
                            new String[] { originalKey, ExceptionUtils.getMessage(ex) });
                throw ex;
            } finally
            {
                if (rows != null)
                    rows.close();
                closeConnection(outerConnection);
            }
        }
    }

    /**
     * Returns the shared connection when there is one. Otherwise it builds and opens a new
     * connection from the stored provider and connection string through ConnectionFactory. Each
     * result must be passed to closeConnection.
     */
    private Connection openConnection() throws Exception
    {
        if (connection == null)
        {
            Hashtable parameters = new Hashtable();
            parameters.put("providername", providerName);
            parameters.put("connectionstring", connectionString);
            Connection outerConnection = new ConnectionFactory(context).create(providerName, parameters);
            outerConnection.open();
            return outerConnection;
        } else
            return connection;
    }

    /**
     * Closes only connections that openConnection created, leaving the shared one open. A close
     * failure is logged rather than thrown, so it cannot mask the outcome of the operation.
     */
    private void closeConnection(Connection outerConnection)
    {
        if (connection != outerConnection)
        {
            if (outerConnection != null)
                try
                {
                    outerConnection.close();
                } catch (Exception ex)
                {
                    if (context != null && context.getLogger() != null)
                        context.getLogger().log(2, "", "Closing Sync status DataContext has failed. Error: {0}", new String[] { ExceptionUtils.getMessage(ex) });
                }
        }
    }

    /**
     * Reports whether the status table exists and caches its columns, creating the table first
     * when asked to. Once a schema is cached it returns true without touching the database again.
     */
    private boolean hasRow(Connection outerConnection, boolean createTable) throws Exception
    {
        if (schemaTable == null)
        {
            boolean tableExists = false;
            ResultRows rows = null;
            // WHERE 0=1 returns no rows, only the column metadata that the schema is built from.
            String sql = "SELECT * FROM [" + TABLE_NAME + "] WHERE 0=1";
            try
            {
                rows = outerConnection.executeQuery(new ResultNode(SqlStatement.parse(sql), 1), null, 0);
                tableExists = true;
                schemaTable = new TableSchema(rows.getFields());
            } catch (Exception ex)
            {
                // Any failure of the probe is taken to mean the table does not exist.
                tableExists = false;
            } finally
            {
                if (rows != null)
                    try
                    {
                        rows.close();
                    } catch (Exception exc)
                    {
                    }
            }
            if (createTable && !tableExists)
            {
                String createSQL;

                // A newly created table always has all nine columns, so it uses the
                // Query/Source/Destination layout. Only older tables can have the TableName
                // layout.
                createSQL =
                        "CREATE TABLE [" + TABLE_NAME + "] (" + "[Source] VARCHAR(4000), [Destination] VARCHAR(4000), [Query] VARCHAR(4000), " +
                                "[LastModTime] TIMESTAMP,[LastRunTime] TIMESTAMP, [Status] VARCHAR(1), [Info] VARCHAR(4000), [AffectedRows] INTEGER," +
                                "[Other] VARCHAR(4000))";

                try
                {
                    outerConnection.executeQuery(new ResultNode(SqlStatement.parse(createSQL), 1), null, 0);
                    tableExists = true;
                    // The schema is filled by hand to mirror the CREATE statement instead of being
                    // probed again, so hasColumn(SOURCE_COLUMN) is true right afterwards.
                    schemaTable = new TableSchema();
                    schemaTable.add(new FieldDescription(SOURCE_COLUMN, Types.VARCHAR, 4000));
                    schemaTable.add(new FieldDescription(DESTINATION_COLUMN, Types.VARCHAR, 4000));
                    schemaTable.add(new FieldDescription(QUERY_COLUMN, Types.VARCHAR, 4000));
                    schemaTable.add(new FieldDescription(LAST_MOD_TIME_COLUMN, Types.TIMESTAMP, 19));
                    schemaTable.add(new FieldDescription(LAST_RUN_TIME_COLUMN, Types.TIMESTAMP, 19));
                    schemaTable.add(new FieldDescription(STATUS_COLUMN, Types.VARCHAR, 1));
                    schemaTable.add(new FieldDescription(INFO_COLUMN, Types.VARCHAR, 4000));
                    schemaTable.add(new FieldDescription(AFFECTED_ROWS_COLUMN, Types.INTEGER, 10));
                    schemaTable.add(new FieldDescription(OTHER_COLUMN, Types.VARCHAR, 4000));
                } catch (Exception ex)
                {
                    if (context != null && context.getLogger() != null)
                        context.getLogger().log(2, "", "Creating CDATA_STATUS_TABLE is failed. Error:{0}",
                                new String[] { ExceptionUtils.getMessage(ex) });
                    // Creation failures propagate, so save fails instead of writing to a table
                    // that does not exist.
                    throw ex;
                }
            }
            return tableExists;
        } else
            return true;
    }

    /**
     * True when a row matches the key. An empty key gives false; a query failure is thrown.
     */
    private boolean hasRow(Connection outerConnection, String originalKey, String key) throws Exception
    {
        ResultRows rows = null;
        try
        {
            if (StringUtil.isEmpty(originalKey))
                return false;
            // Only the presence of a first row is checked. The finally block closes the result
            // whichever way this returns.
            rows = queryRow(outerConnection, originalKey, key);
            return rows.next();
        } finally
        {
            if (rows != null)
                rows.close();
        }
    }

    /**
     * Builds a parameterized SELECT * on the status table, with one equality condition per
     * available key part joined by AND. When no condition applies, for example an empty key, no
     * source key and a shared connection, criteria stays null and the whole table is returned.
     */
    private ResultRows queryRow(Connection outerConnection, String originalKey, String key) throws Exception
    {
        StringBuilder select = new StringBuilder();
        ParameterList parameters = new ParameterList();
        ExpressionList columns = new ExpressionList<>();
        columns.add(new AllColumns());
        SelectQuery selectQuery = new SelectQuery(null);
        Criteria criteria = null;
        selectQuery.setTable(new QualifiedName(TABLE_NAME));
        selectQuery.setColumns(columns);

        // The Source column marks the Query layout. The key, source and destination filters there
        // are each added only when non-empty.
        if (hasColumn(SOURCE_COLUMN))
        {
            if (!StringUtil.isEmpty(key))
                criteria =
                        addCondition(criteria, parameters, QUERY_COLUMN, Types.VARCHAR, key);

            if (!StringUtil.isEmpty(sourceValue))
                criteria =
                        addCondition(criteria, parameters, SOURCE_COLUMN, Types.VARCHAR, sourceValue);

            if (connection == null && !StringUtil.isEmpty(destinationValue))
                criteria =
                        addCondition(criteria, parameters, DESTINATION_COLUMN, Types.VARCHAR, destinationValue);
        } else if (!StringUtil.isEmpty(originalKey))
        {
            // In the TableName layout the row key is the table named by the parsed SQL, or the
            // possibly hashed key when nothing parses.
            ParsedStatement parsedStatement = SqlStatement.parse(originalKey).getStatement();
            criteria =
                    addCondition(criteria, parameters, TABLE_NAME_COLUMN, Types.VARCHAR, parsedStatement == null ? key : parsedStatement.getTableName());
        }
        selectQuery.setWhere(criteria);
        StatementBuilder builder = StatementBuilder.create();
        builder.append((ParsedStatement) selectQuery);
        // The caller owns the returned rows and must close them.
        return
                outerConnection.executeQuery(new ResultNode(SqlStatement.parse(builder.toSql()), 1),
                        parameters, 0);
    }

    private boolean hasColumn(String columnName)
    {
        // False until hasRow has probed or created the table.
        return schemaTable == null ? false : schemaTable.contains(columnName);
    }

    /**
     * Reads the connection's own KEY_PROPERTIES setting from sys_sqlinfo, taking the Value column
     * at index 1, and splits it on commas. A failed query is logged and gives an empty array, as
     * does a null or empty split result.
     */
    private static String[] loadKeyProperties(Connection outerConnection, ErrorLogger logger)
    {
        String keyProperties = null;
        ResultRows rows = null;

        try
        {
            rows =
                    outerConnection.executeQuery(new ResultNode(SqlStatement.parse("SELECT Name, Value FROM sys_sqlinfo WHERE Name = 'KEY_PROPERTIES'"), 1), new ParameterList(),
                            0);
            if (rows.next())
                keyProperties = (String)rows.getValue(1);
        } catch (Exception ex)
        {
            if (logger != null)
                logger.log(2, "", "Executing \"SELECT * FROM sys_sqlinfo WHERE Name = 'KEY_PROPERTIES'\" query is failed. Error: {0}",
                        new String[] { ExceptionUtils.getMessage(ex) });
            return new String[] { };
        } finally
        {
            if (rows != null)
                try
                {
                    rows.close();
                } catch (Exception ex)
                {
                }
        }
        String[] kpers = StringUtil.split(StringUtil.trim(keyProperties), true, ",");
        return
                kpers == null || kpers.length == 0 ? new String[] { } : kpers;
    }

    /**
     * Collects every name/value pair from sys_connection_props, skipping empty names, into text
     * that buildConnectionKey then parses as a connection string. A failed query is logged and
     * still returns whatever was collected before the failure.
     */
    private static String loadConnectionProperties(Connection outerConnection, ErrorLogger logger) throws Exception
    {
        ResultRows rows = null;
        PropertyBuilder builder = new PropertyBuilder();
        try
        {
            rows =
                    outerConnection.executeQuery(new ResultNode(SqlStatement.parse("SELECT PropertyName, Value FROM sys_connection_props"), 1), new ParameterList(), 0);

            while (rows.next())
            {
                String propertyName = (String)rows.getValue(0);
                String value = (String)rows.getValue(1);
                if (!StringUtil.isEmpty(propertyName))
                    builder.add(propertyName, value);
            }
        } catch (Exception ex)
        {
            if (logger != null)
                logger.log(2, "",
                        "Executing \"SELECT PropertyName, Value FROM sys_connection_props\" query is failed. Error: {0}",
                        new String[] { ExceptionUtils.getMessage(ex) });
        } finally
        {
            if (rows != null)
                try
                {
                    rows.close();
                } catch (Exception ex)
                {
                }
        }
        return builder.build();
    }

    /**
     * Reduces a connection string to the properties named in keys, in the order of keys, producing
     * a stable identity for a connection. It returns null when there are no keys or the string
     * cannot be parsed, which makes callers skip that filter.
     */
    private static String buildConnectionKey(String[] keys, String csource, ErrorLogger logger)
    {
        if (keys == null || keys.length == 0)
            return null;
        Hashtable collection = new Hashtable();

        try
        {
            ConnectionStringParser parser = new ConnectionStringParser(csource);
            for (ConnectionStringEntry entry = parser.next(); entry != null; entry = parser.next())
            {
                // Entries with a null value are left out of the map, so a property present without
                // a value never becomes part of the key.
                if (entry.value != null)
                    collection.put(entry.name, entry.value);
            }
        } catch (Exception ex)
        {
            if (logger != null)
                logger.log(5, "Build Connection Key", "Parsing the connection string is failed. Error: {0}",
                        new String[] { ExceptionUtils.getMessage(ex) });
            return null;
        }

        // trimAll trims each listed name. Lowercasing happens per name below, so the listed
        // property "User " is looked up as "user".
        String[] lowerKeys = StringUtil.trimAll(keys);
        PropertyBuilder builder = new PropertyBuilder();
        for (String key : lowerKeys)
        {
            String key1 = key.toLowerCase();

            if (collection.containsKey(key1))
                builder.add(key1, (String)collection.get(key1));
        }
        String connectionKey = builder.build();
        // keys that do not fit the column are replaced by their hash code
        if (connectionKey.length() > MAX_INFO_LENGTH)
        {
            // The replacement is String.hashCode as decimal text, possibly negative such as
            // "-1234". It is short enough for the column, but different long keys can collide.
            connectionKey = connectionKey.hashCode() + "";
        }
        return connectionKey;
    }

    private static String buildDerbyUrl(ResolveContext context) throws FunctionException
    {
        String directory = context.getEnvironment().getDirectory();
        // For example, a directory of /data/sync gives "jdbc:derby:/data/sync;create=true".
        return "jdbc:derby:" + directory + ";create=true";
    }

    /**
     * Checks the connection's advertised operation lists without case sensitivity, treating a null
     * list as unrestricted. Writes need INSERT, UPDATE and DELETE, and table creation needs
     * CREATE. For example, a DML list of "SELECT,INSERT,UPDATE" fails because DELETE is absent.
     */
    private static boolean hasDmlPermissions(Connection outerConnection)
    {
        ConnectionInfo mdi = outerConnection.getInfo();

        String dml = StringUtil.toUpper(mdi.dmlOperations);
        boolean hasDmlPermissions = dml == null || (dml.contains("INSERT") && dml.contains("UPDATE") && dml.contains("DELETE"));

        String ddl = StringUtil.toUpper(mdi.ddlOperations);
        boolean hasDdlPermissions = ddl == null || ddl.contains("CREATE");

        return hasDmlPermissions && hasDdlPermissions;
    }

    private static boolean hasCreateAndAlter(Connection outerConnection)
    {
        ConnectionInfo mdi = outerConnection.getInfo();
        String ddl = StringUtil.toUpper(mdi.ddlOperations);
        // A null DDL list counts as allowing everything. Otherwise both CREATE and ALTER must
        // appear.
        return ddl == null || (ddl.contains("CREATE") && ddl.contains("ALTER"));
    }

    /**
     * Adds a SET/VALUES column bound to a named parameter. The name comes from the shared
     * parameter count, so with four parameters already added the next one is p_4. Names stay
     * unique across p_ and cp_ entries because the count only grows.
     */
    private static void addParameter(ExpressionList<ColumnExpr> columns, ParameterList parameters, String columnName, int metaType, Object val)
    {
        String parameterName = "p_" + parameters.size();
        columns.add(new ColumnField(columnName, new BoundValue("@" + parameterName)));
        parameters.add(new Parameter(parameterName, metaType, val));
    }

    private static Criteria addCondition(Criteria criteria, ParameterList parameters, String fieldName, int metaType, Object val)
    {
        // Uses the same counter as addParameter. For example, an update with five assignments gets
        // its first condition as cp_5.
        String parameterName = "cp_" + parameters.size();
        parameters.add(new Parameter(parameterName, metaType, val));

        Criteria crit1 = null;
        if (criteria == null)
        {
            // The first condition is a plain equality, and each later one is ANDed onto the
            // previous tree. Query then Source gives (Query = @cp_5) AND (Source = @cp_6).
            crit1 =
                    new ComparisonExpr(new ColumnField(fieldName), ComparisonOperator.EQUAL,
                            new BoundValue("@" + parameterName));
        } else
        {
            crit1 =
                    new CompoundCriteria(criteria, LogicalOperator.And,
                            new ComparisonExpr(new ColumnField(fieldName),
                                    ComparisonOperator.EQUAL,
                                    new BoundValue("@" +
                                            parameterName)));
        }
        return crit1;
    }

    private static String hashLongKey(String key) throws Exception
    {
        // keys longer than the column size are stored as a hash
        if (StringUtil.isEmpty(key) || key.length() <= MAX_INFO_LENGTH)
        {
            // Null, empty and keys of up to 4000 characters are returned unchanged, so existing
            // rows keyed by short queries still match.
            return key;
        }
        // A key of 4001 characters becomes "MD5:" followed by the hex of its MD5 digest. The same
        // text always yields the same value, so load, save and delete agree.
        return HASH_PREFIX + StringUtil.toHex(StringUtil.md5(StringUtil.toBytes(key)));
    }

    /**
     * One loaded status row. Fields whose column is absent or null stay null, or 0 for
     * affectedRows.
     */
    class SyncStatusEntry
    {

        public SyncStatusEntry()
        {
        }

        public String source;
        public String destination;
        public String query;
        public String other;
        public DateParser lastModTime;
        public DateParser lastRunTime;
        public String status;
        public String info;
        public int affectedRows;
    }
}
