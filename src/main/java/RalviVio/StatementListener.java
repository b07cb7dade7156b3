package RalviVio;

/**
* Represent a statement listener.
*/
public interface StatementListener {

    /**
    * Notifies the statement listener about a count.
    */
    public void onCount(int value);

    /**
    * Notifies the statement listener about an integer value and its null flags.
    */
    public void onIntArray(int value, boolean[] nulls);

    /**
     * Notifies the listener about a value with its document reference, its line and column, and
     * its null flags.
     */
    public void onLocatedValue (String documentHref, int line, int column, String value, boolean[] nulls);
    

    /**
    * Notifies the statement listener about an array of string values.
    */
    public void onStringArray(String[] values, boolean[] nulls);

    /**
    * Notifies the statement listener about a binary value.
    */
    public void onBinaryValue(byte[] data, String contentType, long digest, int flags);

}
