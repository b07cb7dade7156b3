package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * The URL of an HTTP request as the front end gives it: its path, its headers and the server
 * variables (such as "https"), names ignoring case.
 */
public class UrlInfo {
  private final String path;
  private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, String> serverVariables = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public UrlInfo(String path, Map<String, String> headers, Map<String, String> serverVariables) {
    this.path = path;
    this.headers.putAll(headers);
    this.serverVariables.putAll(serverVariables);
  }

  public String getPath() {
    return path;
  }

  public String getHeader(String name) {
    return headers.get(name);
  }

  public String getServerVariable(String name) {
    return serverVariables.get(name);
  }
}
