package RalviVio;

import java.util.HashMap;

/**
 * The string functions that queries run locally may call, by SQL name.
 */
public class StringFunctions extends HashMap<String, Function> {
  public StringFunctions() {
    put("STR", new StrFunction());
    put("XML_EXTRACT", new XmlFlattenFunction());
  }
}
