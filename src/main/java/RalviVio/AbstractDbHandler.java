package RalviVio;

// Receives schema, table and column definitions.
abstract class AbstractDbHandler extends PassphraseProvider
{
    // Passes the handle to the super class
    public AbstractDbHandler(Object handle)
    {
        super(handle);
    }
    public abstract void useSchema(String schemaName);
    public abstract void addTable(String schemaName, String tableName, String tableType, int columnCount, int indexCount, String comment, String collation, String tableOptions, boolean isView);
    public abstract PgpKey getTable(String schemaName);
    public abstract void addColumn(String table, String column, String type, String defaultValue, String comment, String columnOptions, int sqlType, int length);
    public abstract void dropTable(String schemaName);
    public abstract void dropSchema(String schemaName);
    public abstract void updateTable(PgpKey key, boolean isTable, boolean isGlobal);
}
