package RalviVio;

/**
 * What an XML encryption component tells its owner: status, elements found, messages, progress.
 */
public interface XmlCryptoListener {
  void onStatus(int percent, String description);

  void onElement(String elementTextContents, int elementType, String elementName);

  void onMessage(String description);

  void onProgress(long streamPosition, int percentComplete, int secondsRemaining, boolean[] cancel);
}
