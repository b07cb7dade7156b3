package RalviVio;

/**
 * A property of a record, read at the position of the context.
 */
class XmlProperty extends XmlElement {
  XmlProperty(String str, ParseContext ctx, int code) {
    super(str, ctx, code);
  }
}
