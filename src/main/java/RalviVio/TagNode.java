package RalviVio;

import java.util.Vector;

/**
 * A tag of a loaded script (or a run of its text): its name, attributes, where it stands in the
 * script, its children, and the handler that runs it.
 */
public class TagNode {
  public final String name;
  public final Vector<XmlAttribute> attributes = new Vector<XmlAttribute>();
  /** Where the tag stands, "line:column". */
  public final String location;
  /** The handler of the tag (a Renderable), or null. */
  public Object handler;
  private final Vector<TagNode> children = new Vector<TagNode>();

  public TagNode(String name, String location) {
    this.name = name;
    this.location = location;
  }

  public Vector<TagNode> getChildren() {
    return children;
  }

  public void addChild(TagNode child) {
    children.add(child);
  }

  public void removeChild(TagNode child) {
    children.remove(child);
  }
}
