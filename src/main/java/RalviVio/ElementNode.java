package RalviVio;

import java.util.Vector;

/**
 * An element of the XML model: its name, text, attributes, the namespace bindings known, and its
 * children in order. A node is added to its parent by the parent's addChild.
 */
public class ElementNode extends XmlNodeBase {
  final ElementNode parent;
  final XmlQualifiedName name;
  final Vector attributes;
  final Vector namespaces;
  final Vector<ElementNode> children = new Vector<ElementNode>();
  String text = "";

  public ElementNode(ElementNode parent, XmlQualifiedName name, Vector attributes, Vector namespaces, int line, int column) {
    this.parent = parent;
    this.name = name;
    this.attributes = attributes;
    this.namespaces = namespaces;
  }

  public void addChild(ElementNode child) {
    children.add(child);
  }
}
