package RalviVio;

/**
 * An element of a record, read at the position of the context: its text (the record string when
 * the context has no element there). The code tells the kind of record.
 */
class XmlElement {
  private final String content;
  protected final int code;

  XmlElement(String str, ParseContext ctx, int code) {
    this.content = ctx.getCurrent() != null ? ctx.getCurrent().text : str;
    this.code = code;
  }

  public String getContent() {
    return content;
  }
}
