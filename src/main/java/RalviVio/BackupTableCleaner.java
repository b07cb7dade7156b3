package RalviVio;

/**
 * Base class for handlers that keep a backup copy of a table while it is modified.
 */
abstract class BackupTableCleaner {
    /**
     * Flags are distinct bits so hasFlag can test them; this class only ever assigns one flag at a
     * time to state.
     */
    public static final int FLAG_RESTORED = 1;
    public static final int FLAG_BACKUP = 2;

    protected JdbcConnector connection;
    protected ErrorLogger log;
    protected int state;

    /**
     * Creates the handler in the restored state.
     */
    public BackupTableCleaner(JdbcConnector connection, ErrorLogger log) {
        this.connection = connection;
        this.log = log;
        // Starting as restored makes dropBackupTable do nothing until state gains FLAG_BACKUP.
        state = FLAG_RESTORED;
    }

    /**
     * Saves the records of a table before it is modified.
     *
     * @param table the table that is to be modified.
     */
    public abstract void createBackupTable(QualifiedName table) throws Exception;
    public abstract void restoreBackupTable(QualifiedName table) throws Exception;

    /**
     * Drop the backup table for a source table from the data source.
     *
     * @param table the source table of the backup table.
     */
    public void dropBackupTable(QualifiedName table) {
        if (!hasFlag(FLAG_BACKUP))
            return;

        QualifiedName btt = backupTableName(table);
        try {
            connection.dropTable(btt);
            // Only a successful drop returns to the restored state. On failure FLAG_BACKUP stays
            // set, and the error is logged at level 2 if a log is present.
            state = FLAG_RESTORED;
        }
        catch (Exception ex) {
            if (log != null)
            log.log(2, "", "Unable to drop the backup table of '{0}'. Error: {1}",
                new String[] { table.getFullName(), ExceptionUtils.getMessage(ex) });
        }
    }

    /**
     * Determines if there is a state flag.
     *
     * @param flag the state flag to check.
     * @return <code>true</code> if the state flag is set; <code>false</code> if the flag is not set.
     */
    public boolean hasFlag(int flag) {
        // Bitwise test, so a flag of 0 always yields false.
        return ((flag & state) > 0);
    }

    /**
     * Appends the backup suffix to the table name.
     *
     * @return the table with the extended table name.
     */
    protected static QualifiedName backupTableName(QualifiedName table) {
        // Keeps catalog and schema. For example, "Orders" becomes "Orders(cdata_backup_table)".
        return new QualifiedName(table.getCatalog(), table.getSchema(), table.getName() + "(cdata_backup_table)");
    }
}
