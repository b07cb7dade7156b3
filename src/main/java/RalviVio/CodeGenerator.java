package RalviVio;

/**
 * What a script is written out to as source code.
 */
public interface CodeGenerator {
  /** Notes a tag the generator cannot write. */
  void visitUnknown(String tagName);
}
