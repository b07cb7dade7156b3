package RalviVio;

/**
 * The base of the nodes of a query plan: its sources and its projections.
 */
public abstract class NodeBase {
}
