package RalviVio;

/**
 * How a database's SQL names things: the format of a quoted name (String.format, "[%s]"), the
 * parameter marker, whether parameters go by name, whether names carry a catalog and a schema,
 * and whether SELECT takes LIMIT (else TOP).
 */
public class TableMetadata {
  final String identifierFormat;
  final String parameterMarker;
  final boolean namedParameters;
  final boolean positionalParameters;
  final boolean supportsCatalogs;
  final boolean supportsSchemas;
  final boolean supportsLimit;

  public TableMetadata(String identifierFormat, String parameterMarker, boolean namedParameters,
      boolean positionalParameters, boolean supportsCatalogs, boolean supportsSchemas,
      boolean supportsLimit) {
    this.identifierFormat = identifierFormat;
    this.parameterMarker = parameterMarker;
    this.namedParameters = namedParameters;
    this.positionalParameters = positionalParameters;
    this.supportsCatalogs = supportsCatalogs;
    this.supportsSchemas = supportsSchemas;
    this.supportsLimit = supportsLimit;
  }
}
