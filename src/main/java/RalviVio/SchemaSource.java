package RalviVio;

/**
 * The settings of one schema that an INFORMATION_SCHEMA catalog lists beside the databases; it
 * is listed by the catalog it was made for.
 */
public class SchemaSource extends ResolveContext {
  final SchemaCatalog catalog;

  public SchemaSource(String schema, SchemaCatalog catalog) {
    this.catalog = catalog;
    setProperty("schema", schema);
  }
}
