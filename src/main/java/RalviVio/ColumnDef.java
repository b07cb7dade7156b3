package RalviVio;

import java.sql.Types;

/**
 * A column of a metadata view at its position; text of up to 255 characters unless a type
 * ("string", "int" or "boolean") and size are given.
 */
public class ColumnDef extends TypeAccessor {
  public final int ordinal;

  public ColumnDef(String name, int ordinal) {
    this(name, ordinal, "string", 255);
  }

  public ColumnDef(String name, int ordinal, String typeName, int size) {
    super(name, "int".equals(typeName) ? Types.INTEGER
        : "boolean".equals(typeName) ? Types.BOOLEAN : Types.VARCHAR, size);
    this.ordinal = ordinal;
  }
}
