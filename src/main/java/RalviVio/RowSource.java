package RalviVio;

/**
 * Where the rows of a result entry come from (ResultEntry.target); no member of it is called.
 */
public interface RowSource {
}
