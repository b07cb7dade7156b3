package RalviVio;

/**
 * Reads CSV as it arrives (RFC 4180: fields separated by commas, records by line ends, fields
 * quoted with " in which "" stands for "): each field is reported to the sink, and the end of
 * each record clears it.
 */
public class CsvStreamParser {
  private final ReportSink sink;
  private final StringBuilder field = new StringBuilder();
  private boolean quoted;
  private boolean quote;
  private boolean fieldStarted;
  private boolean lineStarted;

  public CsvStreamParser(ReportSink sink) {
    this.sink = sink;
  }

  public void parse(char[] text, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      char c = text[i];
      if (quoted) {
        if (quote) {
          quote = false;
          if (c == '"') {
            field.append('"');
            continue;
          }
          quoted = false;
        } else if (c == '"') {
          quote = true;
          continue;
        } else {
          field.append(c);
          continue;
        }
      }
      if (c == '"' && !fieldStarted) {
        quoted = true;
        fieldStarted = lineStarted = true;
      } else if (c == ',') {
        endField();
      } else if (c == '\n' || c == '\r') {
        if (lineStarted) {
          endField();
          sink.clearReport();
          lineStarted = false;
        }
      } else {
        field.append(c);
        fieldStarted = lineStarted = true;
      }
    }
  }

  private void endField() {
    sink.report(field.toString());
    field.setLength(0);
    fieldStarted = false;
    lineStarted = true;
  }

  /** The end of the text: a last record without a line end is ended. */
  public void finish() {
    quoted = quote = false;
    if (lineStarted) {
      endField();
      sink.clearReport();
      lineStarted = false;
    }
  }
}
