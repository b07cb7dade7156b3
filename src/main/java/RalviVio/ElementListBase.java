/*
 * Keeps entries in the order add is called; size counts them, duplicates included.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries.
 */
class ElementListBase {
  protected List<Object> entries = new ArrayList<Object>();

  public int size() {
    return entries.size();
  }

  public void add(Object entry) {
    entries.add(entry);
  }
}
