package RalviVio;

/**
 * A connection with extensions of the program (its sys_sqlinfo and sys_connection_props tables),
 * used when they are enabled in its settings.
 */
public interface ExtendedConnection extends Connection {
  ConnectionInfo getSettings();
}
