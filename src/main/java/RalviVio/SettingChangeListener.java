package RalviVio;

/**
 * Told when a setting changes.
 */
public interface SettingChangeListener {
  void onSettingChanged(String name, String value);
}
