package RalviVio;

import java.util.Hashtable;

/**
 * Loads and stores arrays of Hashtable rows under a string key.
 */
abstract interface RowStore
{
	public abstract Hashtable[] loadRows(String paramString);

	public abstract void storeRows(String paramString, Hashtable[] paramArrayOfHashtable);
}
