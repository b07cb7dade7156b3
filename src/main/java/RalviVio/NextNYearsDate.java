package RalviVio;

/**
 * The NEXT_N_YEARS filter: from January 1 of next year up to January 1 of the year count + 1 years
 * ahead.
 */
class NextNYearsDate extends ScalarFunction
{
	public NextNYearsDate(ResolveContext paramContext)
	{
		super(paramContext);
	}

	@Override
	public String getName()
	{
		return "NEXT_N_YEARS";
	}

	@Override
	public FilterValueHolder getStartDate()
	{
		CalendarDate localCalendarDate1 = new CalendarDate();
		// Start and end are both midnight on January 1, so the range covers whole calendar years.
		localCalendarDate1.addYears(1);

		CalendarDate localCalendarDate2 = new CalendarDate(localCalendarDate1.getYear(), 1, 1, 0, 0, 0);
		return new FilterValueHolder(DataType.DATETIME, ((ResolveContext)this.context).getDateFormatter().format(localCalendarDate2));
	}

	@Override
	public FilterValueHolder getEndDate()
	{
		CalendarDate localCalendarDate1 = new CalendarDate();
		// With count 2, the end is January 1 three years from now, covering next year and the one
		// after it.
		localCalendarDate1.addYears(1 + this.count);

		CalendarDate localCalendarDate2 = new CalendarDate(localCalendarDate1.getYear(), 1, 1, 0, 0, 0);
		return new FilterValueHolder(DataType.DATETIME, ((ResolveContext)this.context).getDateFormatter().format(localCalendarDate2));
	}
}
