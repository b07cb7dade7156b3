/*
 * Supplies the NEXT_N_YEARS date range as DATETIME values formatted by the context's date
 * formatter.
 */
package RalviVio;

class NextNYearsDate extends ScalarFunction
{
	public NextNYearsDate(ResolveContext context)
	{
		super(context);
	}

	@Override
	public String getName()
	{
		return "NEXT_N_YEARS";
	}

	@Override
	public BoundValue getStartDate()
	{
		DateParser date = new DateParser();
		// Start is midnight on January 1 of the year after a fresh DateParser's year. The end is
		// January 1 of that year plus 1 + count, so year Y with count 2 gives a range from Y+1 to
		// Y+3.
		date.addYears(1);

		DateParser january1 = new DateParser(date.getYear(), 1, 1, 0, 0, 0);
		return new BoundValue(DataType.DATETIME, ((ResolveContext)this.context).getDateFormatter().format(january1));
	}

	@Override
	public BoundValue getEndDate()
	{
		DateParser date = new DateParser();
		date.addYears(1 + this.count);

		DateParser january1 = new DateParser(date.getYear(), 1, 1, 0, 0, 0);
		return new BoundValue(DataType.DATETIME, ((ResolveContext)this.context).getDateFormatter().format(january1));
	}
}
