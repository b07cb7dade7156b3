package RalviVio;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the text of each query that passes it on the way to the connection it wraps, and each
 * failure of one.
 */
public class LoggingTransport implements Connection {
  private static final Logger LOG = Logger.getLogger(LoggingTransport.class.getName());
  private final Connection delegate;

  public LoggingTransport(Connection delegate) {
    this.delegate = delegate;
  }

  @Override
  public Connection getDelegate() {
    return delegate;
  }

  @Override
  public ResultRows executeQuery(ResultNode query, ParameterList parameters, int executionMode)
      throws Exception {
    LOG.fine(query.getSql().getText());
    try {
      return delegate.executeQuery(query, parameters, executionMode);
    } catch (Exception e) {
      LOG.log(Level.FINE, "The query failed: " + query.getSql().getText(), e);
      throw e;
    }
  }
}
