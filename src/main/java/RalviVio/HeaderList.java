package RalviVio;

import java.util.Vector;

/**
 * Header blocks as lists of HeaderLine: a block is split into its headers (folded lines joined),
 * up to its blank line.
 */
final class HeaderList {
  private HeaderList() {
  }

  /** Adds each header of the block. */
  static void add(Vector headers, String block) {
    String name = null;
    StringBuilder value = new StringBuilder();
    for (String line : (block == null ? "" : block).split("\r?\n", -1)) {
      if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
        value.append("\r\n").append(line);
        continue;
      }
      if (name != null) {
        headers.add(new HeaderLine(name, value.toString()));
        name = null;
      }
      if (line.trim().isEmpty()) {
        if (headers.isEmpty() && name == null) {
          continue;
        }
        break;
      }
      int colon = line.indexOf(':');
      name = colon < 0 ? "" : line.substring(0, colon).trim();
      value.setLength(0);
      value.append(colon < 0 ? line : line.substring(colon + 1).trim());
    }
    if (name != null) {
      headers.add(new HeaderLine(name, value.toString()));
    }
  }

  /** The first header of the name (any case), or null. */
  static HeaderLine find(Vector headers, String name) {
    for (Object o : headers) {
      if (((HeaderLine) o).getName().equalsIgnoreCase(name)) {
        return (HeaderLine) o;
      }
    }
    return null;
  }

  static String valueOf(HeaderLine header) {
    return header == null ? "" : header.getValue();
  }
}
