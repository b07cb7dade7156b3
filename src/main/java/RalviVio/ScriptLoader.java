/*
 * Parses the script with SAX inside an added wrapper element and builds TagNodes on a stack of
 * open elements. Text is gathered between element events and flushed into a text node before each
 * start or end tag. Each element gets its handler only when it closes, after its children exist,
 * so its rsb:else children can be handed to it then. run then renders the root and flushes the
 * output.
 */
package RalviVio;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads script text into a tree of TagNodes with their handlers: rsb:if, rsb:notnull, rsb:unset,
 * rsb:else (the branch of the rsb:if it stands in), and text, which writes itself with its
 * "[...]" expressions evaluated. Text that is only white space between tags is left out.
 */
public final class ScriptLoader {
  private ScriptLoader() {
  }

  /**
   * The script as a tree under a root node, whose handler runs the script.
   *
   * @throws RuleException for a tag that is unknown or used wrongly, or text that is not XML
   */
  public static TagNode load(String script) throws FunctionException {
    // The root stands for the wrapper element added below, so it takes the fixed position 1:1
    // rather than a locator position.
    TagNode root = new TagNode("rsb:script", "1:1");
    Deque<TagNode> open = new ArrayDeque<TagNode>();
    open.push(root);
    // SAX may deliver one run of text in several characters calls, so the pieces gather here until
    // the next tag flushes them.
    StringBuilder text = new StringBuilder();
    try {
      // Wrapping the script in one element makes several top-level tags, or plain text,
      // well-formed XML.
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
          "<rsb:script>" + script + "</rsb:script>")), new DefaultHandler() {
            private Locator locator;
            private boolean wrapperSeen;

            @Override
            public void setDocumentLocator(Locator locator) {
              this.locator = locator;
            }

            private String where() {
              return locator.getLineNumber() + ":" + locator.getColumnNumber();
            }

            private void flushText() throws SAXException {
              // Blank text makes no node but is still cleared below, so white space between tags
              // is dropped.
              if (!text.toString().isBlank()) {
                TagNode node = new TagNode("#text", where());
                try {
                  // The text goes to the expression at load time, so a FunctionException from it
                  // stops the load through the SAXException below.
                  FormatterExpressionParser expression = new FormatterExpressionParser(text.toString(), node);
                  node.handler = new Renderable() {
                    @Override
                    public void render(CacheContext context) throws FunctionException {
                      String value = expression.evaluateToString(context);
                      try {
                        context.responseStream.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
                      } catch (IOException e) {
                        throw new FunctionException("script", ExceptionUtils.getMessage(e));
                      }
                    }

                    @Override
                    public void writeTo(CodeGenerator generator) {
                      generator.visitUnknown("#text");
                    }
                  };
                } catch (FunctionException e) {
                  // SAX handler methods can only throw SAXException, so the FunctionException
                  // travels inside one and is unwrapped after parse.
                  throw new SAXException(e);
                }
                open.peek().addChild(node);
              }
              text.setLength(0);
            }

            @Override
            public void startElement(String uri, String localName, String name, Attributes attributes)
                throws SAXException {
              // The first start tag is the wrapper, which root already stands for.
              if (!wrapperSeen) {
                wrapperSeen = true;
                return;
              }
              // Text before this tag belongs to the current parent, so it is flushed before the
              // new node opens.
              flushText();
              TagNode node = new TagNode(name, where());
              for (int i = 0; i < attributes.getLength(); i++) {
                node.attributes.add(new XmlAttribute(attributes.getQName(i), attributes.getValue(i)));
              }
              // The node joins its parent now but gets its handler only when it closes.
              open.peek().addChild(node);
              open.push(node);
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
              flushText();
              // Only root left on the stack means this is the wrapper's end tag, which needs no
              // handler.
              if (open.size() == 1) {
                return;
              }
              try {
                // The children are complete here, so attach can see every rsb:else among them.
                attach(open.pop());
              } catch (FunctionException e) {
                throw new SAXException(e);
              }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
              text.append(ch, start, length);
            }
          });
    } catch (SAXException e) {
      // Errors raised by the handlers themselves are unwrapped; any other SAXException is reported
      // as malformed XML.
      if (e.getException() instanceof FunctionException) {
        throw (FunctionException) e.getException();
      }
      throw new RuleException("rsb:script", "The script is not well-formed: " + e.getMessage(), null);
    } catch (Exception e) {
      // Other failures, such as parser setup or reading, become a rule error of rsb:script.
      throw new RuleException("rsb:script", ExceptionUtils.getMessage(e), null);
    }
    root.handler = new ExecutableNode(root);
    // A top-level rsb:else goes to the root's handler only if it is a TagHandler; otherwise
    // attachElses rejects it.
    attachElses(root);
    return root;
  }

  /** Gives the node its handler, and the else branches among its children to it. */
  private static void attach(TagNode node) throws FunctionException {
    // Any other tag name is rejected, which ends the whole load.
    switch (node.name) {
      case "rsb:if": node.handler = new RsbIfTag(node); break;
      case "rsb:notnull": node.handler = new NotNullRule(node); break;
      case "rsb:unset": node.handler = new UnsetEvaluator(node); break;
      case "rsb:else": node.handler = new ExecutableNode(node); break;
      default: throw new RuleException(node.name, "The tag " + node.name + " is not known.", node);
    }
    attachElses(node);
  }

  private static void attachElses(TagNode node) throws FunctionException {
    // Iterating a copy keeps the loop valid if attachElse changes the children.
    for (TagNode child : new ArrayList<TagNode>(node.getChildren())) {
      if (child.name.equals("rsb:else")) {
        if (!(node.handler instanceof TagHandler)) {
          throw new RuleException("rsb:else", "rsb:else must stand in a conditional tag.", child);
        }
        ((TagHandler) node.handler).attachElse(child);
      }
    }
  }

  /**
   * Runs a loaded script in the context; a break or continue outside a loop ends it.
   */
  public static void run(TagNode script, CacheContext context) throws FunctionException {
    // The flush in finally runs on a normal end, after a break or continue, and on error; a flush
    // failure is only logged, so it cannot replace the script's own exception.
    try {
      ((Renderable) script.handler).render(context);
    } catch (BreakException | ContinueException e) {
      // the script ends here
    } finally {
      try {
        context.responseStream.flush();
      } catch (IOException e) {
        context.logger.warn("Could not flush the output.", e);
      }
    }
  }
}
