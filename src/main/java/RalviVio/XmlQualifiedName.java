package RalviVio;

/**
 * The name of an XML element or attribute: its prefix, local name, namespace URI and the name as
 * written (prefix:local). (QualifiedName names tables.)
 */
public class XmlQualifiedName {
  final String prefix;
  final String localName;
  final String uri;
  final String name;

  public XmlQualifiedName(String prefix, String localName, String uri, String name) {
    this.prefix = prefix;
    this.localName = localName;
    this.uri = uri;
    this.name = name;
  }
}
