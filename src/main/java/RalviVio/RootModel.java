package RalviVio;

/**
 * The outermost link of a chain of connections: it hands out the connections that run queries
 * and updates.
 */
public interface RootModel extends ModelNode {
  Connection getConnection(ConnectionType type) throws Exception;
}
