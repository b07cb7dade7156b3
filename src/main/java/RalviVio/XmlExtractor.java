package RalviVio;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Selects nodes of an XML document by XPath and joins their texts. It keeps no state, so one
 * instance serves every caller.
 */
public class XmlExtractor {
  /**
   * @param args the XPath, then the separator (a comma when not given)
   */
  public String extract(String xml, String[] args) throws FunctionException {
    String separator = args.length > 1 && args[1] != null ? args[1] : ",";
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(args[0],
          factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))),
          XPathConstants.NODESET);
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < nodes.getLength(); i++) {
        text.append(i > 0 ? separator : "").append(nodes.item(i).getTextContent());
      }
      return text.toString();
    } catch (Exception e) {
      throw new FunctionException("FLATTENXML", ExceptionUtils.getMessage(e), e);
    }
  }
}
