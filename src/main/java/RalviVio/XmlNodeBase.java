package RalviVio;

/**
 * The base of the nodes of the XML model; they can be cloned.
 */
public class XmlNodeBase implements Cloneable {
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
