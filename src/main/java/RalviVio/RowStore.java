/*
 * Loads and stores arrays of Hashtable rows under a string key.
 */
package RalviVio;

import java.util.Hashtable;

abstract interface RowStore
{
	public abstract Hashtable[] loadRows(String key);

	public abstract void storeRows(String key, Hashtable[] rows);
}
