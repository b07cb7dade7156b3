/*
 * Holds a table's blocks, index elements, offsets and working lists, and answers read-only lookups
 * over them. Each lookup is a linear scan from the front, except the offset search, which walks
 * backwards and tests each position through the lookup by offset.
 */
package RalviVio;

class CacheTable
{
    ConfigBlock entries = new ConfigBlock();
    LockList lockList = new LockList();
    TableFlags flags = new TableFlags();

    int count = 0;

    EntryList buffer = new EntryList();
    OffsetTable offsets = new OffsetTable();

    boolean dirty = false;
    int marker = 0;

    BlockList blocks = new BlockList();
    ElementList index = new ElementList();
    EntryList pending = new EntryList();
    /**
     * Adds every block's length; no blocks gives 0, and the int sum wraps past the int range.
     */
    int totalLength()
    {
        int total = 0;
        for (int idx = 0; idx < this.blocks.size(); idx++)
        {
            total += this.blocks.get(idx).length;
        }
        return total;
    }

    /**
     * Gives the lowest matching position, so with duplicate ids the first wins; -1 when absent.
     */
    int indexOfId(int id)
    {
        for (int idx = 0; idx < index.size(); idx++)
        {
            if (index.getItem(idx).id == id)
            {
                return idx;
            }
        }
        return -1;
    }

    // Returns the last offset whose position has no matching index entry, or 0.
    long findLastNegativeOffset()
    {
        if (offsets.isEmpty())
        {
            return 0;
        }
        // The position idx itself is passed as the offset; with three offsets and an index holding
        // only offset 2, offsets.get(1) is returned.
        for (int idx = offsets.size() - 1; idx >= 0; idx--)
        {
            if (indexOfOffset(idx) < 0)
            {
                return offsets.get(idx);
            }
        }
        return 0;
    }

    int indexOfOffset(int offset)
    {
        for (int idx = 0; idx < index.size(); idx++)
        {
            if (index.getItem(idx).offset == offset)
            {
                return idx;
            }
        }
        return -1;
    }

    boolean containsMarker()
    {
        if (this.blocks != null && this.blocks.size() > 0)
        {
            int blockCount = this.blocks.size();
            for (int idx = 0; idx < blockCount; idx++)
            {
                if (this.blocks.get(idx).code == 116459265L)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
