package RalviVio;

class SqliteJdbcDriver extends AbstractJdbcDriver
{
    /**
     * Keep this name and getDriverName's return value in step.
     */
    public static final String DRIVER_CLASS_NAME = "org.sqlite.JDBC";
    
    public SqliteJdbcDriver() {
    }
    
    @Override
    public String getDriverName() {
        return "org.sqlite.JDBC";
    }
    
    @Override
    protected JdbcDriver createDriver() {
        return new SqliteJdbcDriver();
    }
}
