package RalviVio;

/**
 * An attribute of an element of the XML model.
 */
public class AttributeNode extends XmlNodeBase {
  final String prefix;
  final String uri;
  final String localName;
  final String value;

  public AttributeNode(String prefix, String uri, String localName, String value) {
    this.prefix = prefix;
    this.uri = uri;
    this.localName = localName;
    this.value = value;
  }
}
