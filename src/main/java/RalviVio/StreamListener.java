package RalviVio;

/**
 * Receives the body of a response as it arrives: data in state 1, and the end as state 1.
 */
public interface StreamListener {
  void onData(int state, long fileNum, int filePos, byte[] data);

  void onStateChange(int state);
}
