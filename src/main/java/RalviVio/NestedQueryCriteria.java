/*
 * A condition that holds one subquery, set at construction and never replaced.
 */
package RalviVio;

/**
 * EXISTS (SELECT ...).
 */
public class NestedQueryCriteria extends Criteria {
  private final SubqueryValue inExpression;

  public NestedQueryCriteria(SubqueryValue inExpression) {
    this.inExpression = inExpression;
  }

  public SubqueryValue getInExpression() {
    return inExpression;
  }
}
