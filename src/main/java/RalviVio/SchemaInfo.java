/*
 * Holds a schema's catalog, name and description, all fixed at construction; only the catalog and
 * name can be read back.
 */
package RalviVio;

public class SchemaInfo {
  private final String catalog;
  private final String name;
  private final String description;

  public SchemaInfo(String catalog, String name, String description) {
    this.catalog = catalog;
    this.name = name;
    this.description = description;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getName() {
    return name;
  }
}
