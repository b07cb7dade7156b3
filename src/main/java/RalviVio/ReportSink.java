/*
 * Accepts report text and a request to clear what has been reported.
 */
package RalviVio;

public  interface ReportSink
{
	public abstract void report(String text);

	public abstract void clearReport();
}
