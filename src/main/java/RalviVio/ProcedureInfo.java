/*
 * Holds a stored procedure's catalog, schema, name and remark, plus an array of parameter
 * definitions. Each per-parameter getter takes a 0-based index and goes through one bounds check
 * that throws a FunctionException naming the 1-based position when the index lies outside the
 * array.
 */
package RalviVio;

/**
 * A stored procedure, and its parameters where they were read, by index (from 0).
 */
public class ProcedureInfo {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String remark;
  private final ParameterDefinition[] parameters;

  public ProcedureInfo(String catalog, String schema, String name, String remark) {
    // The empty array makes getParameterCount 0, so every indexed getter on such a procedure
    // throws.
    this(catalog, schema, name, remark, new ParameterDefinition[0]);
  }

  public ProcedureInfo(String catalog, String schema, String name, String remark,
      ParameterDefinition[] parameters) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.remark = remark;
    // The array is kept as passed, so later changes to it show through this object.
    this.parameters = parameters;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getName() {
    return name;
  }

  public String getRemark() {
    return remark;
  }

  public int getParameterCount() {
    return parameters.length;
  }

  private ParameterDefinition parameter(int i) {
    if (i < 0 || i >= parameters.length) {
      // With two parameters, index 2 fails and the message names parameter 3, because i + 1 is
      // reported.
      throw new FunctionException("Procedure", ErrorFactory.formatMessage(
          "The procedure {0} has no parameter {1}.", name, i + 1));
    }
    return parameters[i];
  }

  /**
   * The parameter's id: the names of its procedure and its own, each in brackets.
   */
  public String getParameterId(int i) {
    StringBuilder id = new StringBuilder();
    // Parts that StringUtil.isEmpty accepts add nothing, so schema dbo, procedure P and parameter
    // x, with no catalog, give [dbo][P][x].
    for (String part : new String[] { catalog, schema, name, parameter(i).getName() }) {
      id.append(StringUtil.isEmpty(part) ? "" : "[" + part + "]");
    }
    return id.toString();
  }

  public String getParameterName(int i) {
    return parameter(i).getName();
  }

  public int getOrdinal(int i) {
    return parameter(i).getIndex();
  }

  public int getParameterDirection(int i) {
    return parameter(i).getDirection();
  }

  public int getParameterType(int i) {
    return parameter(i).getType();
  }

  /**
   * The program's type name of the parameter (JdbcTypes).
   */
  public String getDataType(int i) {
    return JdbcTypes.getTypeName(parameter(i).getType());
  }

  public int getPrecision(int i) {
    return parameter(i).getPrecision();
  }

  public int getScale(int i) {
    return parameter(i).getScale();
  }

  public boolean isNullable(int i) {
    return parameter(i).isNullable();
  }
}
