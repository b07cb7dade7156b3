/*
 * Script function that returns the canonical absolute path of the process's working directory,
 * resolved from "."; its description is an info markup string, and an IOException is rethrown as a
 * FunctionException carrying the message.
 */
package RalviVio;

import java.io.File;
import java.io.IOException;

public class CurrentDirectoryFunction implements Function
{
	@Override
	public String getDescription()
	{
		return "<rsb:info title='[rss:attr | getcwd()]' desc='Returns the current working directory.'><ns prefix='Path'           name='http://www.scripting.example/formatters/path' /><output desc='The current working directory.'/></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] columnNames, String[] params) throws FunctionException
	{		
		try
		{
			return new File(".").getCanonicalPath();
		}
		catch(IOException e)
		{
			throw new FunctionException(StringUtil.getName(this), "Could not get current directory: " + ExceptionUtils.getMessage(e));
		}
	}
}
