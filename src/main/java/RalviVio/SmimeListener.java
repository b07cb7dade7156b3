package RalviVio;

/**
 * What an S/MIME message reports while it works.
 */
public interface SmimeListener {
  void onProgress(int bytesProcessed, String state);

  void onError(String message, String info, String exceptionInfo);

  void onWarning(String message, String exceptionInfo);
}
