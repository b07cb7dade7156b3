package RalviVio;

/**
 * Told of each row a cursor fetches.
 */
public interface CursorListener {
  void onRowFetched(CursorHandler cursor, DataRow row) throws Exception;
}
