/*
 * Backs up a table into a companion table and restores it from there. Each direction runs only
 * when its flag, tested with hasFlag, is set. Backup copies the table under the name from
 * backupTableName, merges the original rows into it with updateTable and sets state to 2. Restore
 * clears the original, merges the backup rows back, drops the backup and sets state to 1. Both
 * methods use the connection, log and state inherited from the base class. Each connector failure
 * is logged at level 2 when a log is present, then rethrown.
 */
package RalviVio;

 class BackupTableCleanerImpl extends BackupTableCleaner {

    public BackupTableCleanerImpl(JdbcConnector connection,
        ErrorLogger settings) {
        super(connection, settings);
    }

    @Override
    public void createBackupTable(QualifiedName table) throws Exception {
       // do nothing if the 'backup' flag is not set
       if(this.hasFlag(1) == false) {
           return;
       }
       
       QualifiedName backupTable = this.backupTableName(table);
       try {
           // The name copyTable returns replaces the requested one, so the merge below targets the
           // table it reports.
           backupTable = connection.copyTable(
               table, backupTable, true);
       } catch (Exception ex) {
           if(log != null) {                
               log.log(2, "", "Unable to create the backup table of the '{0}' for backup. Error: {1}",
                   new String[] {table.getFullName(), ExceptionUtils.getMessage(ex)});
           }
           throw ex;
       }
       
       try {
           connection.updateTable(
               table, backupTable);
           // state changes only after both copy and merge succeed; a failure leaves it as it was.
           this.state = 2;
       } catch (Exception ex) {
           if(log != null) {
               log.log(2, "", "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}",
                   new String[] {table.getFullName(), ExceptionUtils.getMessage(ex)});
           }
           throw ex; 
       }
    }

    @Override
    public void restoreBackupTable(QualifiedName table) throws Exception {
       // do nothing if the 'restore' flag is not set
       if(this.hasFlag(2) == false) {
           return;
       }
       
       try
       {
           // clear the rows of the original table
           connection.clearTable(table);
       }
       catch(Exception ex)
       {                
            if(log != null) {
               log.log(2, "", "Unable to clear rows of the original table '{0}'. Error: {1}",
                   new String[] {table.getFullName(), ExceptionUtils.getMessage(ex)});
            }
           throw ex;
       }
       
       QualifiedName backupTable = this.backupTableName(table);
       try
       {
           // ...than put back the backup data
           connection.updateTable(backupTable, table);
           // ...and then drop the backup table
           this.dropBackupTable(table);
           // Set only once the rows are back and the backup table is dropped.
           this.state = 1;
       }
       catch(Exception ex)
       {
           if(log != null) {
               log.log(2, "", "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}",
                   new String[] {table.getFullName(), ExceptionUtils.getMessage(ex)});
           }
           throw ex;
       }
    } 
}
