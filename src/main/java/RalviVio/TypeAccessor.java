package RalviVio;

/**
 * A column of a stored metadata table: its name, java.sql.Types code and size.
 */
public class TypeAccessor {
  public final String name;
  public final int sqlType;
  public final int size;

  public TypeAccessor(String name, int sqlType, int size) {
    this.name = name;
    this.sqlType = sqlType;
    this.size = size;
  }
}
