package RalviVio;

class NextNDaysDateRange extends ScalarFunction {
  public NextNDaysDateRange(ResolveContext connector) {
    super(connector);
  }

  @Override
  public String getName() {
    return "NEXT_N_DAYS";
  }

  /**
   * Both bounds are midnight values formatted by the connector's date formatter; with count 7 the
   * range runs from midnight of the DateParser's current day to midnight seven days later.
   */
  @Override
  public BoundValue getStartValue() {
    DateParser cal = new DateParser();
    DateParser start = new DateParser(cal.getYear(), cal.getMonth(), cal.getDay(), 0, 0, 0);
    return new BoundValue(DataType.DATETIME, ((ResolveContext)connector).getDateFormatter().format(start));
  }

  @Override
  public BoundValue getEndValue() {
    DateParser cal = new DateParser();
    // count, inherited from ScalarFunction, sets how many days ahead the end bound lies.
    cal.addDays(count);
    DateParser start = new DateParser(cal.getYear(), cal.getMonth(), cal.getDay(), 0, 0, 0);
    return new BoundValue(DataType.DATETIME, ((ResolveContext)connector).getDateFormatter().format(start));
  }
}
