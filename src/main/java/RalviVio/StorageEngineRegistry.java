/*
 * Maps names to storage engines with names compared ignoring case, so registering an engine under
 * "Sqlite" replaces one registered as "sqlite". connect looks the engine up under the registry's
 * lock but opens the backend connection outside it.
 */
package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * The storage engines of a server by name (ignoring case).
 */
public class StorageEngineRegistry {
  private final Map<String, StorageEngine> engines = new TreeMap<String, StorageEngine>(String.CASE_INSENSITIVE_ORDER);
  private LogListener listener;

  public synchronized void register(String name, StorageEngine engine) {
    engines.put(name, engine);
  }

  public void setLogListener(LogListener listener) {
    this.listener = listener;
  }

  public BackendConnection connect(String engineName, String connectionString, String protocol)
      throws Exception {
    StorageEngine engine;
    synchronized (this) {
      // Only the lookup holds the lock, so a slow connect does not block register or other
      // lookups.
      engine = engines.get(engineName);
    }
    if (engine == null) {
      throw new FunctionException("Connection", ErrorFactory.formatMessage(
          "The storage engine '{0}' is not registered.", engineName));
    }
    return engine.connect(connectionString, protocol);
  }

  /**
   * Closes every engine; a failure is logged and the others are still closed.
   */
  public synchronized void closeAll() {
    // Each close failure is passed to the log listener, if one is set, with level 0 and the
    // engine's name, and the loop goes on to the next engine.
    for (Map.Entry<String, StorageEngine> e : engines.entrySet()) {
      try {
        e.getValue().close();
      } catch (Exception ex) {
        if (listener != null) {
          listener.onMessage(0, e.getKey(), ExceptionUtils.getMessage(ex));
        }
      }
    }
  }
}
