package RalviVio;

/**
 * A parameter of a stored procedure: its position, name, procedure, direction (the
 * DatabaseMetaData.procedureColumn code: 1 in, 2 in/out, 4 out, 5 return value), java.sql.Types
 * code, precision, length, scale and whether it takes null.
 */
public class ParameterDefinition {
  private final int index;
  private final String name;
  private final String catalog;
  private final String schema;
  private final String procedure;
  private final int direction;
  private final int type;
  private final int precision;
  private final int length;
  private int scale;
  private boolean nullable = true;

  public ParameterDefinition(int index, String name, String catalog, String schema,
      String procedure, int direction, int type, int precision, int length) {
    this.index = index;
    this.name = name;
    this.catalog = catalog;
    this.schema = schema;
    this.procedure = procedure;
    this.direction = direction;
    this.type = type;
    this.precision = precision;
    this.length = length;
  }

  /**
   * A parameter with the description a result column has; of that description only whether it
   * takes null is kept (label, type name, read-only, signed, default value and remarks are not
   * read).
   */
  public ParameterDefinition(int index, String name, String catalog, String schema,
      String procedure, String label, int direction, int type, int precision, int length,
      String typeName, boolean nullable, boolean readOnly, boolean signed, String defaultValue,
      String remarks) {
    this(index, name, catalog, schema, procedure, direction, type, precision, length);
    this.nullable = nullable;
  }

  public int getIndex() {
    return index;
  }

  public String getName() {
    return name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getProcedure() {
    return procedure;
  }

  public int getDirection() {
    return direction;
  }

  public int getType() {
    return type;
  }

  public int getPrecision() {
    return precision;
  }

  public int getLength() {
    return length;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public boolean isNullable() {
    return nullable;
  }
}
