/*
 * Contract for a row cursor: it is bound to a table definition and columns, configured with row
 * count, fetch limit, chunk size and total rows, then moved with next, skip or advance, or read in
 * batches with fetch and fetchAll; cursors can be linked to one another and report to a listener.
 */
package RalviVio;

import java.util.List;

 public abstract interface CursorHandler {
    public abstract DataRow next(DataRow row)
        throws Exception;
    
    public abstract void link(CursorHandler linker);
    public abstract boolean skip(boolean onlyFetched) throws Exception;
    public abstract void setFetching(boolean more) throws Exception;
    public abstract void setListener(CursorListener cursorListener);
    public abstract boolean isOpen();
    
    public abstract CursorInfo current();
    public abstract int size();
    public abstract int getRowCount();
    public abstract FieldDescription[] getColumns();
    public abstract void bind(TableDefinition tableDef, int rowCount, FieldDescription[] columns) throws Exception;
    public abstract void configure(int rowCount, int fetchLimit, int chunkSize, int totalRows);
    public abstract List<DataRow> fetch(List<DataRow> resultRows) throws Exception;
    public abstract List<DataRow> fetchAll() throws Exception;
    public abstract boolean advance(boolean backward) throws Exception;
}
