package RalviVio;

/**
 * A [catalog.][schema.]name of a table or other object, with the alias it is given in a query.
 */
public class QualifiedName {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String alias;

  public QualifiedName(String name) {
    this(null, null, name, null);
  }

  public QualifiedName(String catalog, String schema, String name) {
    this(catalog, schema, name, null);
  }

  public QualifiedName(String catalog, String schema, String name, String alias) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.alias = alias;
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

  public boolean hasAlias() {
    return alias != null;
  }

  /**
   * The alias, or the name when there is none: what columns use to refer to the table.
   */
  public String getAlias() {
    return alias == null ? name : alias;
  }

  /**
   * The same name without its alias.
   */
  public QualifiedName getBase() {
    return new QualifiedName(catalog, schema, name);
  }

  public String getFullName() {
    StringBuilder full = new StringBuilder();
    for (String part : new String[] { catalog, schema }) {
      if (part != null) {
        full.append(part).append('.');
      } else if (full.length() > 0) {
        full.append('.');
      }
    }
    return full.append(name).toString();
  }

  @Override
  public String toString() {
    return getFullName();
  }
}
