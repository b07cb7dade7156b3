/*
 * Exposes the MySQL INFORMATION_SCHEMA as a backend connection whose metadata lookups and queries
 * go to a stack of wrappers built around one schema catalog. The constructor builds the stack
 * innermost first, so the outermost CachedMetadataProvider receives every delegated call, while
 * schema handlers are registered directly on the inner catalog. Only table, view, column,
 * procedure and query calls reach the stack; catalogs and schemas come back empty, and update,
 * fetch, prepare and server-info calls return fixed values.
 */
package RalviVio;

// Serves the MySQL INFORMATION_SCHEMA catalog through a chain of wrapped connections.
final class MySqlHandler extends BackendConnection
{
    public final static String SCHEMA_NAME   = "INFORMATION_SCHEMA";
    public final static String PROVIDER_NAME = "MySQL_InnoDB";
    private final static String MYSQL_SCHEMA = "MYSQL";

    private Connection queryProcessor;
    private SchemaCatalog connection;

    public MySqlHandler(AbstractNodeStore store) throws Exception
    {
        super(PROVIDER_NAME, "database=" + SCHEMA_NAME);
        connection = new SchemaCatalog(store);
        // Each assignment wraps the previous processor, so this order fixes the order in which the
        // layers see a call; the final value is the outermost layer.
        queryProcessor = new LoggingTransport(connection);
        queryProcessor = new ExecModel(queryProcessor);
        queryProcessor = new CachedMetadataProvider(queryProcessor);
        // The MYSQL source is added to the outermost layer after the chain is complete and reads
        // from the same catalog instance.
        ConnectionSource newConfigSource = new SchemaSource(MYSQL_SCHEMA, connection);
        newConfigSource.setProperty("schema", MYSQL_SCHEMA);
        queryProcessor.addSource(newConfigSource);
        queryProcessor.setFunctions(new ConnectionConfig());
    }

    public void addSchemaHandler(String schema, BackendConnection handler)
    {
        connection.register(schema, handler);
    }

    public void removeSchemaHandler(String schema)
    {
        connection.unregister(schema);
    }

    @Override
    public void open() throws Exception
    {
    }

    @Override
    public void close() throws Exception
    {
        // Only the outermost layer is closed; open and flush do nothing.
        queryProcessor.close();
    }

    @Override
    public void flush() throws Exception
    {
    }

    @Override
    public String[] getCatalogs() throws Exception
    {
        return new String[0];
    }

    @Override
    public SchemaInfo[] getSchemas(String schema) throws Exception
    {
        return new SchemaInfo[0];
    }

    @Override
    public TableInfo[] getTables(String schemaPattern, String tablePattern) throws Exception
    {
        // Table, view and procedure lookups pass null as the third filter, while column and
        // parameter lookups forward columnPattern.
        return queryProcessor.getTables(schemaPattern, tablePattern, null);
    }

    @Override
    public TableInfo[] getViews(String schemaPattern, String tablePattern) throws Exception
    {
        return queryProcessor.getViews(schemaPattern, tablePattern, null);
    }

    @Override
    public FieldDescription[] getColumns(String schemaPattern, String tablePattern, String columnPattern) throws Exception
    {
        return queryProcessor.getColumns(schemaPattern, tablePattern, columnPattern);
    }

    @Override
    public ParameterDefinition[] getProcedureParameters(String schemaPattern, String tablePattern, String columnPattern) throws Exception
    {
        return queryProcessor.getProcedureParameters(schemaPattern, tablePattern, columnPattern);
    }

    @Override
    public ProcedureInfo[] getProcedures(String schemaPattern, String tablePattern) throws Exception
    {
        return queryProcessor.getProcedures(schemaPattern, tablePattern, null);
    }

    @Override
    public ResultRows executeQuery(SqlStatement statement, ParameterList parameters, int timeout) throws Exception
    {
        applyNormalization(statement, parameters, timeout);
        // Normalization runs on the same statement object before it is wrapped in a ResultNode
        // with 1 as the second argument.
        return queryProcessor.executeQuery(new ResultNode(statement, 1), parameters, timeout);
    }

    @Override
    public int executeUpdate(SqlStatement statement, ParameterList parameters) throws Exception
    {
        return 0;
    }

    @Override
    public ResultRows fetchResults(SqlStatement statement, ParameterList parameters) throws Exception
    {
        return null;
    }

    @Override
    public SqlStatement prepare(SqlStatement statement, ParameterList parameters) throws Exception
    {
        return statement;
    }

    @Override
    public ServerInfo getServerInfo() throws Exception
    {
        return null;
    }

    private void applyNormalization(SqlStatement query, ParameterList params, int mode) throws Exception
    {
        // A statement without a FROM clause skips the name check.
        if (query.getFrom() != null)
        {
            SqlNames.check(query.getFrom().getName());
        }
        String normalizationOptionsStr = SoqlKeywords.settings.getValue(OptionKey.NormalizationOptions, new String[0]);
        NormalizationSettings normalizationOptions = NormalizationSettings.parse(normalizationOptionsStr);
        if (normalizationOptions != null)
        {
            // An exception from normalize is swallowed, so the query still executes.
            try
            {
                query.normalize(normalizationOptions, (NormalizationContext) null);
            }
            catch (Exception ex)
            {
            }
        }
    }
}
