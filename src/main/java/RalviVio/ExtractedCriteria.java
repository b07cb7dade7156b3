package RalviVio;

/**
 * The part of a WHERE that concerns one table.
 */
class ExtractedCriteria {
  String tableName;
  Criteria criteria;
}
