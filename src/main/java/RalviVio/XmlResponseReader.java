package RalviVio;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML response: kept as a document in which paths are selected (/a/b for the element b
 * of the root a, / alone for the root, name[i] for the i-th child of the name, .. for the parent;
 * names are local names), or streamed to a handler.
 */
public class XmlResponseReader {
  private XmlHandler handler;
  private boolean keepDocument = true;
  private Document document;
  private Node current;

  /** A reader; owner is the object it reads for (not used by the reader). */
  public XmlResponseReader(Object owner, XmlHandler handler) {
    this.handler = handler;
  }

  public void clear() {
    document = null;
    current = null;
  }

  public void setKeepDocument(boolean keep) {
    keepDocument = keep;
  }

  public void setHandler(XmlHandler handler) {
    this.handler = handler;
  }

  /**
   * Reads the response: as the document to select in, or into the handler.
   *
   * @throws ApiException when the text is not XML
   */
  public void load(String response) throws ApiException {
    try {
      if (keepDocument) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
        current = document;
        return;
      }
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(new InputSource(new StringReader(response)), new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
          handler.onStartElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            handler.onAttribute(attributes.getQName(i), attributes.getValue(i));
          }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          handler.onElementEnd(uri, localName, qName, false);
          handler.onEndElement(localName);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          handler.onCharacters(new String(ch, start, length));
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
          handler.onIgnorable(new String(ch, start, length));
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
          handler.onPrefix(prefix, uri);
        }

        @Override
        public void processingInstruction(String target, String data) {
          handler.onProcessingInstruction(target + " " + data);
        }

        @Override
        public void skippedEntity(String name) {
          handler.onSkippedEntity(name);
        }

        @Override
        public void warning(SAXParseException e) {
          handler.onWarning(e.getLineNumber(), e.getMessage());
        }
      });
    } catch (Exception e) {
      throw new ApiException("xml", "The response is not XML: " + ExceptionUtils.getMessage(e));
    }
  }

  /**
   * Moves to the node of the path, from the document for an absolute path, else from the
   * current node.
   *
   * @throws ApiException when no node is there
   */
  public void select(String path) throws ApiException {
    if (path.equals("/")) {
      current = document.getDocumentElement();
      return;
    }
    Node node = path.startsWith("/") ? document : current;
    for (String step : path.split("/")) {
      if (step.isEmpty()) {
        continue;
      }
      if (step.equals("..")) {
        node = node.getParentNode();
        continue;
      }
      int bracket = step.indexOf('[');
      String name = bracket < 0 ? step : step.substring(0, bracket);
      int index = bracket < 0 ? 1 : Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
      Node found = null;
      for (Node n = node.getFirstChild(); n != null && found == null; n = n.getNextSibling()) {
        if (n instanceof Element && name.equals(n.getLocalName()) && --index == 0) {
          found = n;
        }
      }
      if (found == null) {
        throw new ApiException("xml", "The response has no " + path + ".");
      }
      node = found;
    }
    current = node;
  }

  /** The text of the current node. */
  public String getText() {
    return current == null ? "" : current.getTextContent();
  }

  /** The number of elements in the current node. */
  public int getChildCount() {
    int count = 0;
    for (Node n = current == null ? null : current.getFirstChild(); n != null; n = n.getNextSibling()) {
      count += n instanceof Element ? 1 : 0;
    }
    return count;
  }
}
