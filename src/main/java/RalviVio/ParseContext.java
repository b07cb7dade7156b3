package RalviVio;

/**
 * A loaded XML model (documentRoot) and a position in it, given as a path of element names from
 * the root, each with an optional 1-based index among the children of that name:
 * "/Record/Property[2]".
 */
public class ParseContext {
  ElementNode documentRoot;
  private boolean loaded;
  private String path = "";
  private ElementNode current;

  public void reset() {
    documentRoot = null;
    current = null;
    path = "";
    loaded = false;
  }

  public void setLoaded(boolean value) {
    loaded = value;
  }

  public String getPath() {
    return path;
  }

  /** The element at the position, or null. */
  public ElementNode getCurrent() {
    return current;
  }

  /** Moves to the element of the path; false, and no move, when there is none. */
  public boolean moveTo(String target) {
    ElementNode node = null;
    for (String step : target.split("/")) {
      if (step.isEmpty()) {
        continue;
      }
      String name = step.replaceFirst("\\[\\d+\\]$", "");
      int index = step.endsWith("]") ? Integer.parseInt(step.substring(name.length() + 1, step.length() - 1)) : 1;
      if (node == null) {
        node = documentRoot != null && documentRoot.name.name.equals(name) && index == 1 ? documentRoot : null;
      } else {
        ElementNode found = null;
        for (ElementNode child : node.children) {
          if (child.name.name.equals(name) && --index == 0) {
            found = child;
            break;
          }
        }
        node = found;
      }
      if (node == null) {
        return false;
      }
    }
    current = node;
    path = target;
    return node != null;
  }

  public void setPath(String target) {
    if (!moveTo(target)) {
      path = target;
      current = null;
    }
  }
}
