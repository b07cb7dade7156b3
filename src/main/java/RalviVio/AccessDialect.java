/*
 * Quotes identifiers in square brackets and asks the connector's DDL type mapper for column type
 * names, using the base dialect when that lookup fails.
 */
package RalviVio;

import java.sql.JDBCType;
import java.util.Map;

/**
 * Access SQL: names in [brackets], and the column types of the connector's DDL type mapper.
 */
public class AccessDialect extends SqlDialect {
  private final JdbcConnector connector;

  public AccessDialect(JdbcConnector connector, Map<String, String> settings) {
    this.connector = connector;
  }

  @Override
  public String quoteIdentifier(String name) {
    // A closing bracket in a name is doubled: a]b becomes [a]]b].
    return "[" + name.replace("]", "]]") + "]";
  }

  @Override
  public String getTypeName(int sqlType, int size) {
    try {
      String type = connector.getTypeMapper().getDdlTypes(JDBCType.valueOf(sqlType).getName(),
          String.valueOf(size), null, true)[0];
      // Only VARCHAR gets a length: size 50 gives VARCHAR(50), size 0 leaves it bare.
      return type.equals("VARCHAR") && size > 0 ? type + "(" + size + ")" : type;
    } catch (Exception e) {
      // An unknown sqlType, which JDBCType.valueOf rejects, also comes here.
      return super.getTypeName(sqlType, size);
    }
  }
}
