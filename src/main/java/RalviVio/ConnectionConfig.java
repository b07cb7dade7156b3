package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of a connection and the SQL functions its queries may call, by name. The function
 * sets are registered before the connection opens; once ConfigSetup completes the configuration,
 * no more are taken.
 */
public class ConnectionConfig extends ConnectionSource {
  private final Map<String, Function> functions =
      new TreeMap<String, Function>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, Function> aggregates =
      new TreeMap<String, Function>(String.CASE_INSENSITIVE_ORDER);
  private boolean complete;

  /**
   * Adds the functions of a set (a map from SQL names to functions).
   */
  public synchronized void register(Object functionSet) {
    Checks.isTrue(!complete, "The functions cannot change once the connection is open.");
    Map<String, Function> target = functionSet instanceof AggregateFunctions ? aggregates : functions;
    for (Map.Entry<?, ?> e : ((Map<?, ?>) functionSet).entrySet()) {
      target.put((String) e.getKey(), (Function) e.getValue());
    }
  }

  public synchronized Function getFunction(String name) {
    return functions.get(name);
  }

  public synchronized Function getAggregate(String name) {
    return aggregates.get(name);
  }

  synchronized void complete() {
    complete = true;
  }
}
