package RalviVio;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML documents of the signature and encryption components: parsing (namespace aware, no
 * DTDs), writing, finding elements, and canonical XML (C14N 1.0 and exclusive C14N, through the
 * JDK's XML-DSig canonicalizers). An element is written with the namespaces in scope where it
 * stands, so that its text stands on its own.
 */
final class XmlDom {
  static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

  private XmlDom() {
  }

  static Document parse(String xml) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new ApiException(ErrorFactory.formatMessage("The XML cannot be read: {0}", ExceptionUtils.getMessage(e)));
    }
  }

  static Document newDocument() {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }

  static String serialize(Node node) {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }

  /** The element as a document of its own, with the namespaces in scope where it stands. */
  static String serializeInScope(Element element) {
    Document own = newDocument();
    Element copy = (Element) own.importNode(element, true);
    own.appendChild(copy);
    for (Node n = element.getParentNode(); n instanceof Element; n = n.getParentNode()) {
      NamedNodeMap attributes = n.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr a = (Attr) attributes.item(i);
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !copy.hasAttributeNS(a.getNamespaceURI(),
            a.getLocalName().equals("xmlns") ? "xmlns" : a.getLocalName())) {
          copy.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
        }
      }
    }
    return serialize(own);
  }

  /** The canonical form (UTF-8) of a document or element by the canonicalization algorithm given. */
  static byte[] canonicalize(Node node, String algorithm, String inclusivePrefixes) {
    try {
      String xml = node instanceof Document ? serialize(node) : serializeInScope((Element) node);
      C14NMethodParameterSpec spec = algorithm.startsWith(CanonicalizationMethod.EXCLUSIVE) && inclusivePrefixes != null
          && !inclusivePrefixes.trim().isEmpty() ? new ExcC14NParameterSpec(Arrays.asList(inclusivePrefixes.trim().split("\\s+"))) : null;
      TransformService method = TransformService.getInstance(algorithm, "DOM");
      method.init(spec);
      Data in = new OctetStreamData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      if (spec != null) {
        // the JDK keeps inclusive prefixes once written as parameters, and for a node-set only
        method.marshalParams(new DOMStructure(newDocument().createElementNS(DSIG, "Transform")), null);
        List<Node> nodes = new ArrayList<Node>();
        collect(parse(xml), nodes);
        in = (NodeSetData<Node>) nodes::iterator;
      }
      OctetStreamData out = (OctetStreamData) method.transform(in, null);
      return out.getOctetStream().readAllBytes();
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      throw new ApiException(602, ErrorFactory.formatMessage("Canonicalization '{0}' is not supported: {1}", algorithm,
          ExceptionUtils.getMessage(e)));
    }
  }

  /** The node, its attributes and its descendants, in document order: the node-set of a document. */
  private static void collect(Node node, List<Node> nodes) {
    nodes.add(node);
    NamedNodeMap attributes = node.getAttributes();
    for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
      nodes.add(attributes.item(i));
    }
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      collect(n, nodes);
    }
  }

  /** The elements of the namespace and local name, in document order. */
  static List<Element> elements(Node root, String namespace, String localName) {
    List<Element> list = new ArrayList<Element>();
    NodeList nodes = root instanceof Document ? ((Document) root).getElementsByTagNameNS(namespace, localName)
        : ((Element) root).getElementsByTagNameNS(namespace, localName);
    for (int i = 0; i < nodes.getLength(); i++) {
      list.add((Element) nodes.item(i));
    }
    return list;
  }

  /** The first such element, or null. */
  static Element first(Node root, String namespace, String localName) {
    List<Element> list = elements(root, namespace, localName);
    return list.isEmpty() ? null : list.get(0);
  }

  /** The text of the first such element, without blanks around it; "" for none. */
  static String text(Node root, String namespace, String localName) {
    Element e = first(root, namespace, localName);
    return e == null ? "" : e.getTextContent().trim();
  }

  /** The element whose Id (or ID, id) attribute is the id, or null. */
  static Element byId(Document document, String id) {
    for (Element e : elements(document, "*", "*")) {
      for (String name : new String[] { "Id", "ID", "id" }) {
        if (id.equals(e.getAttribute(name))) {
          return e;
        }
      }
    }
    return null;
  }
}
