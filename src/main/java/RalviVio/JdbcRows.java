package RalviVio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * The rows of a JDBC result; with a connector, its types and values are read the connector's
 * way (normalizeType, readValue). Closing the rows closes the statement.
 */
class JdbcRows implements ResultRows {
  private final Statement statement;
  private final ResultSet rows;
  private final JdbcConnector connector;
  private final FieldDescription[] fields;

  JdbcRows(Statement statement, ResultSet rows, JdbcConnector connector) throws Exception {
    this.statement = statement;
    this.rows = rows;
    this.connector = connector;
    ResultSetMetaData meta = rows.getMetaData();
    fields = new FieldDescription[meta.getColumnCount()];
    for (int i = 0; i < fields.length; i++) {
      int type = meta.getColumnType(i + 1);
      fields[i] = new FieldDescription(meta.getCatalogName(i + 1), meta.getSchemaName(i + 1),
          meta.getTableName(i + 1), meta.getColumnLabel(i + 1),
          connector == null ? type : connector.normalizeType(type), meta.getPrecision(i + 1),
          meta.isNullable(i + 1) != ResultSetMetaData.columnNoNulls, false, meta.isAutoIncrement(i + 1));
    }
  }

  @Override
  public FieldDescription[] getFields() {
    return fields;
  }

  @Override
  public boolean next() throws Exception {
    return rows.next();
  }

  @Override
  public Object getValue(int i) throws Exception {
    return connector == null ? rows.getObject(i + 1)
        : connector.readValue(rows, i + 1, fields[i].getDataType());
  }

  @Override
  public void close() throws Exception {
    statement.close();
  }
}
