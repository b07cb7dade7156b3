/*
 * Callbacks that XmlResponseReader feeds while it streams a response instead of keeping it as a
 * document. For each element start it calls onStartElement with the local name, then onAttribute
 * once per attribute. At each element end it calls onElementEnd and then onEndElement.
 */
package RalviVio;

/**
 * Receives the parts of an XML document as it is read; only characters and element ends carry
 * anything here.
 */
public interface XmlHandler {
  void onCharacters(String data);

  /**
   * XmlResponseReader passes false as hasMorePrefixes and calls this just before onEndElement for
   * the same element.
   */
  void onElementEnd(String uri, String name, String qName, boolean hasMorePrefixes);

  void onEntry(String entry, int fileNum, String filePos);

  void onProperty(String name, String value);

  void onPosition(String entry, int fileNum, String filePos);

  void onFlags(String entry, boolean[] flags);

  void onComment(String comment);

  void onDocumentInfo(String version, String encoding, String declType, String declArgs, String charSet, boolean standAlone);

  void onProcessingInstruction(String data);

  void onPrefix(String prefix, String uri);

  void onList(String entry, String[] list);

  void onSkippedEntity(String name);

  void onNamespaceEnd(String prefix, String dtd, String scheme, boolean isUsed);

  void onCode(int statusCode);

  void onStartElement(String name);

  void onStatus(int status, String value);

  void onEndElement(String name);

  void onIgnorable(String prefix);

  /**
   * XmlResponseReader passes the parser warning's line number as the code.
   */
  void onWarning(int code, String message);

  void onMessage(int code, String message);

  void onAttribute(String name, String value);

  void onRecord(int code, String record, String className);

  void onBinary(byte[] dataFile, String entry, String fileNum, String filePos, boolean[] flags);
}
