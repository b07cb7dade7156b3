/*
 * Declares name lookup, with or without a fallback default, plus listing all names and getting the
 * default one.
 */
package RalviVio;

public  interface NameResolver
{
	public abstract String lookupName(String name)
			throws FunctionException;

	public abstract String lookupNameOrDefault(String name, String defaultName)
			throws FunctionException;

	public abstract String[] getNames();

	public abstract String getDefaultName();
}
