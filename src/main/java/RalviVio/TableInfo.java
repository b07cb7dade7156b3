/*
 * Holds the description of one table or view as values fixed at construction. The short
 * constructor leaves properties and remark null, hidden false and the extra information an empty
 * table.
 */
package RalviVio;

import java.util.Hashtable;

/**
 * A table or view: catalog, schema, name, type ("TABLE", "VIEW", "SYSTEM VIEW"), properties,
 * remark, whether it is hidden, and extra name/value information.
 */
public class TableInfo {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String type;
  private final String properties;
  private final String remark;
  private final boolean hidden;
  private final Hashtable extraInfo;

  public TableInfo(String catalog, String schema, String name, String type) {
    // Passes a new empty Hashtable, so getExtraInfo returns a table to add entries to rather than
    // null.
    this(catalog, schema, name, type, null, null, false, new Hashtable());
  }

  public TableInfo(String catalog, String schema, String name, String type, String properties,
      String remark, boolean hidden, Hashtable extraInfo) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.type = type;
    this.properties = properties;
    this.remark = remark;
    this.hidden = hidden;
    this.extraInfo = extraInfo;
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

  public String getType() {
    return type;
  }

  public String getProperties() {
    return properties;
  }

  public String getRemark() {
    return remark;
  }

  public boolean isHidden() {
    return hidden;
  }

  /**
   * Returns the table itself rather than a copy, so entries a caller adds are seen by every later
   * reader of this TableInfo.
   */
  public Hashtable getExtraInfo() {
    return extraInfo;
  }
}
