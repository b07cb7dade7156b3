package RalviVio;

/**
 * How two joined tables are related: by the relationship of a reference column of the first
 * (a parent relationship), or by a child relationship of the first.
 */
class JoinRelation {
  boolean found;
  JoinType joinType;
  QualifiedName fromTable;
  QualifiedName joinTable;
  String relationshipName;
  String childRelationship;
  boolean namePointing;
  boolean isChild;
}
