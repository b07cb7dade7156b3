/*
 * Supplies the SQLite JDBC driver class name to the base driver and creates new instances of
 * itself when asked.
 */
package RalviVio;

class SqliteJdbcDriver extends AbstractJdbcDriver
{
    public static final String DRIVER_CLASS_NAME = "org.sqlite.JDBC";
    
    public SqliteJdbcDriver() {
    }
    
    @Override
    public String getDriverName() {
        return DRIVER_CLASS_NAME;
    }
    
    @Override
    protected JdbcDriver createDriver() {
        return new SqliteJdbcDriver();
    }
}
