/*
 * Keeps variables in a case-insensitive map guarded by this object's lock. The public constructor
 * fills in the defaults and reports each setValue to its listener; empty and clone start without
 * defaults, and clone keeps the listener. SessionContext uses instances for global, session,
 * status and user variables.
 */
package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named variables of the server or of a session (names ignore case), with the MySQL variables
 * clients read and set when they connect.
 */
public class ServerSettings implements Cloneable {
  public static final String SCRAMBLE_SEED = "scramble_seed";
  public static final String CHARACTER_SET_CLIENT = "character_set_client";
  public static final String CHARACTER_SET_RESULTS = "character_set_results";
  public static final String CHARACTER_SET_CONNECTION = "character_set_connection";
  public static final String MAX_ALLOWED_PACKET = "max_allowed_packet";
  public static final String VERSION = "version";
  /**
   * Flat name/value pairs: even indexes are names, the next index their value, so the array length
   * must stay even.
   */
  private static final String[] DEFAULTS = { "autocommit", "1", "auto_increment_increment", "1",
      CHARACTER_SET_CLIENT, "utf8", CHARACTER_SET_CONNECTION, "utf8", CHARACTER_SET_RESULTS, "utf8",
      "character_set_server", "utf8", "character_set_database", "utf8", "collation_connection",
      "utf8_general_ci", "collation_server", "utf8_general_ci", "collation_database",
      "utf8_general_ci", "init_connect", "", "interactive_timeout", "28800", "license", "GPL",
      "lower_case_table_names", "0", MAX_ALLOWED_PACKET, "1073741824", "net_buffer_length", "16384",
      "net_write_timeout", "60", "net_read_timeout", "30", "performance_schema", "0",
      "query_cache_size", "0", "query_cache_type", "OFF", "sql_mode", "", "sql_auto_is_null", "0",
      "sql_select_limit", "18446744073709551615", "system_time_zone", "UTC", "time_zone", "SYSTEM",
      "transaction_isolation", "REPEATABLE-READ", "tx_isolation", "REPEATABLE-READ",
      "transaction_read_only", "0", "tx_read_only", "0", VERSION, MysqlProtocol.SERVER_VERSION,
      "version_comment", "MySQL protocol server", "wait_timeout", "28800", SCRAMBLE_SEED, "0" };

  private final SettingChangeListener listener;
  /**
   * CASE_INSENSITIVE_ORDER makes "AUTOCOMMIT" and "autocommit" the same entry.
   */
  private Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  /**
   * The MySQL variables with their defaults; changes are told to the listener.
   */
  public ServerSettings(SettingChangeListener listener) {
    this(listener, true);
  }

  private ServerSettings(SettingChangeListener listener, boolean defaults) {
    this.listener = listener;
    // Steps by two to read each pair; when defaults is false the loop never runs.
    for (int i = 0; defaults && i < DEFAULTS.length; i += 2) {
      values.put(DEFAULTS[i], DEFAULTS[i + 1]);
    }
  }

  /**
   * Variables that start out empty, such as a session's user variables.
   */
  public static ServerSettings empty() {
    return new ServerSettings(null, false);
  }

  public ServerSettings load(Map<String, String> properties) {
    if (properties != null) {
      // Entries given overwrite those already present; null adds nothing. Returning this lets a
      // caller chain it after empty().
      values.putAll(properties);
    }
    return this;
  }

  public synchronized Map<String, String> toMap() {
    // A separate copy in the natural String order, so changes to it do not reach the settings.
    return new TreeMap<String, String>(values);
  }

  public synchronized boolean contains(String name) {
    return values.containsKey(name);
  }

  public synchronized String getValue(String name) {
    return values.get(name);
  }

  public void setValue(String name, String value) {
    synchronized (this) {
      values.put(name, value);
    }
    // The listener is called after the lock is released, so it sees the new value and may call
    // back into this object.
    if (listener != null) {
      listener.onSettingChanged(name, value);
    }
  }

  public synchronized long getNumber(String name, long defaultValue) {
    try {
      // A missing name gives parseLong(null), which throws NumberFormatException, so the default
      // is returned; so does "18446744073709551615" for sql_select_limit, which exceeds the long
      // range.
      return Long.parseLong(values.get(name));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public synchronized String[] getNames() {
    return values.keySet().toArray(new String[0]);
  }

  @Override
  public synchronized ServerSettings clone() {
    // Built without defaults so only the copied values appear, all under the same listener.
    ServerSettings copy = new ServerSettings(listener, false);
    copy.values.putAll(values);
    return copy;
  }
}
