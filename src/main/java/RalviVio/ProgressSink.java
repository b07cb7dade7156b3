package RalviVio;

/**
 * What the XML signature helpers report their progress, messages and state through.
 */
public interface ProgressSink {
  void reportProgress(int state, String title);

  void reportMessage(String message);

  void reportState(long connId, int eventId, int eventSubClass, boolean[] stop);
}
