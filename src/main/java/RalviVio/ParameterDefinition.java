package RalviVio;

/**
 * A parameter of a stored procedure: its position, name, procedure, direction (TransferMode),
 * java.sql.Types code, precision and length.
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
}
