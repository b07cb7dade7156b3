/*
 * Gives LAST_WEEK its datetime range, from midnight seven days before this week's first day to
 * midnight of that first day.
 */
package RalviVio;

class LastWeekDateFunction extends ScalarFunction {

  public LastWeekDateFunction(ResolveContext context) { super(context); }

  @Override
  public String getFunctionName() { return "LAST_WEEK"; }

  @Override
  public BoundValue getRangeStart() {
    DateParser lastWeek = new DateParser();
    // Going back getDayOfWeek() days reaches this week's first day, and seven more reach last
    // week's. For example, a day-of-week of 3 moves back 10 days.
    lastWeek.addDays(-1 * (lastWeek.getDayOfWeek() + 7));
    DateParser startDate = new DateParser(lastWeek.getYear(), lastWeek.getMonth(), lastWeek.getDay(), 0, 0, 0);
    return new BoundValue(DataType.DATETIME, ((ResolveContext) context).getDateFormatter().format(startDate));
  }

  @Override
  public BoundValue getRangeEnd() {
    DateParser thisWeek = new DateParser();
    // This is the same offset without the extra seven, so the end lands where the current week
    // begins.
    thisWeek.addDays(-1 * thisWeek.getDayOfWeek());
    DateParser endDate = new DateParser(thisWeek.getYear(), thisWeek.getMonth(), thisWeek.getDay(), 0, 0, 0);
    return new BoundValue(DataType.DATETIME, ((ResolveContext) context).getDateFormatter().format(endDate));
  }
}
