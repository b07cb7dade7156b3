package RalviVio;

/**
 * A column of a join query as the data source names it: its table, its name, the table that owns
 * it, the path to it from the queried table, and the alias mapping of its result.
 */
class ResolvedColumn {
  String table;
  String column;
  String ownerTable;
  String qualifiedName;
  String aliasMapping;
}
