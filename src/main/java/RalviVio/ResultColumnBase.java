/*
 * Holds what projection nodes share: the source root, the column list and three flags. All of
 * these are fixed at construction, except the column list, which setColumns can replace.
 */
package RalviVio;

/**
 * A base abstract class to serve as a container for common methods and
 *   member variables of select/result (projection) columns.
 */
public abstract class ResultColumnBase extends NodeBase
{
    protected final SourceNode root;
    protected ExpressionList<ColumnItem> columns;
    protected final boolean distinct;
    protected final boolean aggregate;
    protected final boolean sorted;

    protected ResultColumnBase(SourceNode root,
                               ExpressionList<ColumnItem> columns,
                               boolean isDistinct,
                               boolean doAggregates,
                               boolean isSorted)
    {
        this.root = root;
        this.columns = columns;
        this.distinct = isDistinct;
        this.aggregate = doAggregates;
        this.sorted = isSorted;
    }

    /**
     * This starts with an empty column list and all three flags false.
     */
    protected ResultColumnBase(SourceNode root) {
        this(root, new ExpressionList<ColumnItem>(), false, false, false);
    }

    /**
     * The list returned is the same object held here, so changes made through it change this
     * node's columns.
     */
    public ExpressionList<ColumnItem> getColumns() {
        return this.columns;
    }
    public boolean isDistinct() {
        return this.distinct;
    }
    public boolean isSorted() {
        return this.sorted;
    }
    public boolean isAggregate() {
        return this.aggregate;
    }
    public SourceNode getRoot() {
        return this.root;
    }
    /**
     * The reference is replaced as given; no null check is made.
     */
    public void setColumns(ExpressionList<ColumnItem> columns) {
        this.columns = columns;
    }
}
