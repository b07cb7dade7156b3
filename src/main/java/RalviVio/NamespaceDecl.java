package RalviVio;

/**
 * A namespace declaration, "prefix:uri".
 */
public class NamespaceDecl {
  public final String prefix;
  public final String uri;

  /**
   * @throws FunctionException when the text is not a prefix, a colon and a URI
   */
  public NamespaceDecl(String declaration) {
    int colon = declaration == null ? -1 : declaration.indexOf(':');
    if (colon <= 0 || colon == declaration.length() - 1) {
      throw new FunctionException("ns", "Invalid namespace declaration: " + declaration);
    }
    prefix = declaration.substring(0, colon).trim();
    uri = declaration.substring(colon + 1).trim();
  }
}
