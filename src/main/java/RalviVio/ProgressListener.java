package RalviVio;

/**
 * What a signature or EC component tells its owner: progress, each signature found, messages and
 * state. A listener takes the events it wants.
 */
public interface ProgressListener {
  default void onProgress(int percent, String title) {
  }

  default void onEvent(String signatureId, boolean hasSignerCert) {
  }

  default void onMessage(String message) {
  }

  default void onState(long connId, int eventId, int eventSubClass, boolean[] stop) {
  }

  default void onMessage(int status, String message) {
  }

  default void onProgress(long bytesProcessed, int percent) {
  }
}
