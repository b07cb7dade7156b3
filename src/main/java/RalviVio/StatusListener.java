package RalviVio;

/**
 * Told when the value of a status item changes.
 */
public interface StatusListener {
  void statusChanged(StatusInfo status);
}
