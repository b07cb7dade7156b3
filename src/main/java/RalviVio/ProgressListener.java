package RalviVio;

/**
 * What a signature component tells its owner: progress, each signature found, messages and state.
 */
public interface ProgressListener {
  void onProgress(int percent, String title);

  void onEvent(String signatureId, boolean hasSignerCert);

  void onMessage(String message);

  void onState(long connId, int eventId, int eventSubClass, boolean[] stop);
}
