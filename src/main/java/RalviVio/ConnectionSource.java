package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of a connection, by name (names ignore case), and the logger its parts report to.
 */
public class ConnectionSource {
  private final Map<String, String> properties =
      new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private ErrorLogger logger = new ErrorLogger(null);

  public ErrorLogger getLogger() {
    return logger;
  }

  public synchronized void setProperty(String name, String value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.put(name, value);
    }
  }

  public synchronized String getProperty(String name) {
    return properties.get(name);
  }

  public synchronized Map<String, String> getProperties() {
    return new TreeMap<String, String>(properties);
  }
}
