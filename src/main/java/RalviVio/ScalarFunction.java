package RalviVio;

/**
 * A SQL function that gives one value for the values of its arguments, or a relative date
 * literal of filters (LAST_WEEK, NEXT_N_DAYS:n, ...) that gives the start and end of its range
 * as DATETIME literals in the connection's date format. A subclass implements the members of
 * its kind; of the names a member has, it implements one.
 */
public abstract class ScalarFunction implements Function {
  /** The connection's context of a date literal (the connector, under its other name). */
  protected final ConnectionSource context;
  protected final ConnectionSource connector;
  /** The n of a literal such as NEXT_N_DAYS:n. */
  public int count;

  protected ScalarFunction() {
    this(null);
  }

  protected ScalarFunction(ResolveContext context) {
    this.context = context;
    this.connector = context;
  }

  public String evaluate(String[] args) throws FunctionException {
    throw new FunctionException(getName(), ErrorFactory.formatMessage("{0} is a date literal, not a function.", getName()));
  }

  @Override
  public String evaluate(String[] values, String[] params) throws FunctionException {
    return evaluate(params);
  }

  @Override
  public String getDescription() {
    return "<rsb:info title='" + getName() + "' desc='A relative date range.'/>";
  }

  public String getName() {
    return getFunctionName();
  }

  public String getFunctionName() {
    return getName();
  }

  public BoundValue getRangeStart() {
    return getStartValue();
  }

  public BoundValue getStartValue() {
    return getStartDate();
  }

  public BoundValue getStartDate() {
    return getRangeStart();
  }

  public BoundValue getRangeEnd() {
    return getEndValue();
  }

  public BoundValue getEndValue() {
    return getEndDate();
  }

  public BoundValue getEndDate() {
    return getRangeEnd();
  }
}
