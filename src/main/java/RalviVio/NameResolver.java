package RalviVio;

/**
 * Looks up names; lookups may throw FunctionException, and the second form takes a second string.
 */
public  interface NameResolver
{
	public abstract String lookupName(String paramString)
			throws FunctionException;

	public abstract String lookupNameOrDefault(String paramString1, String paramString2)
			throws FunctionException;

	public abstract String[] getNames();

	public abstract String getDefaultName();
}
