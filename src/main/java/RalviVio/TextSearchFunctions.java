package RalviVio;

import java.util.HashMap;

/**
 * The text search functions that queries run locally may call, by SQL name.
 */
public class TextSearchFunctions extends HashMap<String, Function> {
  public TextSearchFunctions() {
    put("PATINDEX", new PatIndexFunction());

  }
}
