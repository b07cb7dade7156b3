package RalviVio;

/**
 * A stored procedure.
 */
public class ProcedureInfo {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String remark;

  public ProcedureInfo(String catalog, String schema, String name, String remark) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.remark = remark;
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
}
