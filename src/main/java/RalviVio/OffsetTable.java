package RalviVio;

import java.util.ArrayList;

/**
 * The offsets of a cache table.
 */
class OffsetTable extends ArrayList<Long> {
}
