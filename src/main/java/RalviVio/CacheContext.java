package RalviVio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The context a script runs in: its items by name (names ignore case; the default item is "_"),
 * the output it writes to (copied to a cache stream when one is given), its settings, and where
 * in the script it is.
 */
public class CacheContext {
  public static final String DEFAULT_ITEM = "_";

  public final OutputStream responseStream;
  public final ErrorLogger logger;
  private final Map<String, AttributeRecord> items =
      new TreeMap<String, AttributeRecord>(String.CASE_INSENSITIVE_ORDER);
  private final ConfigBase config;
  private String location;

  public CacheContext(OutputStream out, OutputStream cache, ErrorLogger logger) throws IOException {
    this(out, cache, logger, new DefaultConfig());
  }

  /** A context whose settings are those of the configuration. */
  public CacheContext(OutputStream out, OutputStream cache, ErrorLogger logger, ConfigBase config) throws IOException {
    this.config = config;
    this.logger = logger;
    this.responseStream = new CacheOutputStream(out, cache, this);
    items.put(DEFAULT_ITEM, new AttributeRecord());
  }

  /**
   * A statement of the script begins: a run whose thread was interrupted stops here.
   */
  public void beginStatement() throws FunctionException {
    if (Thread.currentThread().isInterrupted()) {
      throw new FunctionException("script", ErrorFactory.formatMessage("The script was stopped at {0}.", location));
    }
  }

  public void setLocation(String location) {
    this.location = location;
  }

  /** The item of the name, or null. */
  public AttributeRecord getItem(String name) {
    return items.get(name);
  }

  public AttributeRecord getDefaultItem() {
    return items.get(DEFAULT_ITEM);
  }

  public void putItem(String name, AttributeRecord item) {
    items.put(name, item);
  }

  public void removeItem(String name) {
    items.remove(name);
  }

  public ConfigBase getConfig() {
    return config;
  }
}
