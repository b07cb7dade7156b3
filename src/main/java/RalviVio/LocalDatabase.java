package RalviVio;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A local SQLite database the program keeps its own tables in: it runs one statement at a time,
 * with its parameters, and reads its rows by column name, or runs a statement tree; lock and
 * unlock keep other threads out while a caller works on its tables.
 */
public class LocalDatabase {
  private final java.sql.Connection connection;
  private final SqlDialect dialect = new SqlDialect();
  private final List<SqlValue> parameters = new ArrayList<SqlValue>();
  private String query;
  private boolean update;
  private PreparedStatement statement;
  private ResultSet rows;
  private final ReentrantLock lock = new ReentrantLock();

  public LocalDatabase(String url) throws SQLException {
    connection = new SqliteJdbcDriver().connect(url);
  }

  /**
   * The statement the next execute runs; update is true for a statement that gives no rows.
   */
  public void setQuery(String sql, boolean update) throws SQLException {
    resetState();
    this.query = sql;
    this.update = update;
  }

  public void addParameter(SqlValue value) {
    parameters.add(value);
  }

  public void execute() throws SQLException {
    statement = connection.prepareStatement(query);
    for (int i = 0; i < parameters.size(); i++) {
      statement.setObject(i + 1, parameters.get(i).getValue());
    }
    if (update) {
      statement.executeUpdate();
    } else {
      rows = statement.executeQuery();
    }
  }

  public boolean next() throws SQLException {
    return rows != null && rows.next();
  }

  public Object getObject(String column) throws SQLException {
    return rows.getObject(column);
  }

  /**
   * Forgets the statement, its parameters and its rows.
   */
  public void resetState() throws SQLException {
    if (statement != null) {
      statement.close();
    }
    statement = null;
    rows = null;
    query = null;
    parameters.clear();
  }

  public void close() throws SQLException {
    resetState();
    connection.close();
  }

  public void lock() {
    lock.lock();
  }

  public void unlock() {
    lock.unlock();
  }

  /**
   * Runs a statement tree with its parameters, by name; a statement that changes data gives its
   * update count.
   */
  public ResultRows execute(ResultNode query, ParameterList parameters, int executionMode)
      throws Exception {
    List<Object> values = new ArrayList<Object>();
    String sql = new StatementBuilder(this::quoteIdentifier, p -> {
      Parameter value = parameters == null ? null : parameters.find(p.getParameterName());
      values.add(value == null ? null : value.getValue());
      return "?";
    }, true).append(query.getSql().getStatement()).toSql();
    PreparedStatement st = connection.prepareStatement(sql);
    for (int i = 0; i < values.size(); i++) {
      st.setObject(i + 1, values.get(i));
    }
    if (st.execute()) {
      return new JdbcRows(st, st.getResultSet(), null);
    }
    int count = st.getUpdateCount();
    st.close();
    return new AffectedRowsResult(count);
  }

  public void dropTable(QualifiedName table) throws SQLException {
    SqlUtil.dropTable(this, table);
  }

  public boolean tableExists(QualifiedName table) throws SQLException {
    try (ResultSet tables = connection.getMetaData().getTables(null, null, table.getName(), null)) {
      while (tables.next()) {
        if (table.getName().equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
          return true;
        }
      }
    }
    return false;
  }

  public String quoteIdentifier(String name) {
    return dialect.quoteIdentifier(name);
  }

  public String quoteTableName(QualifiedName table) {
    return dialect.quoteIdentifier(table.getName());
  }

  public String getTypeName(int sqlType, int size) {
    return dialect.getTypeName(sqlType, size);
  }
}
