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
	public BoundValue getStartDate()
	{
		DateParser localCalendarDate1 = new DateParser();
		// Start and end are both midnight on January 1, so the range covers whole calendar years.
		localCalendarDate1.addYears(1);

		DateParser localCalendarDate2 = new DateParser(localCalendarDate1.getYear(), 1, 1, 0, 0, 0);
		return new BoundValue(DataType.DATETIME, ((ResolveContext)this.context).getDateFormatter().format(localCalendarDate2));
	}

	@Override
	public BoundValue getEndDate()
	{
		DateParser localCalendarDate1 = new DateParser();
		// With count 2, the end is January 1 three years from now, covering next year and the one
		// after it.
		localCalendarDate1.addYears(1 + this.count);

		DateParser localCalendarDate2 = new DateParser(localCalendarDate1.getYear(), 1, 1, 0, 0, 0);
		return new BoundValue(DataType.DATETIME, ((ResolveContext)this.context).getDateFormatter().format(localCalendarDate2));
	}
}
