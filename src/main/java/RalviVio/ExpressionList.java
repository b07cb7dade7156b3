package RalviVio;

import java.util.ArrayList;

/**
 * An ordered list of tree nodes: select columns, arguments, joins, sort items, column
 * definitions.
 */
public class ExpressionList<T> extends ArrayList<T> {
}
