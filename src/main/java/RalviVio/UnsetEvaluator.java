/*
 * Runs an unset tag. The constructor turns the item, attr and ns attributes into expression
 * parsers. Evaluation then picks the target item, optionally applies a namespace, and removes
 * either one attribute or the whole item. accept emits the same operation as a generated call for
 * a CodeWriter.
 */
package RalviVio;

import java.util.Enumeration;

public class UnsetEvaluator implements Renderable {
  private FormatterExpressionParser itemParser;
  private FormatterExpressionParser attrParser;
  private FormatterExpressionParser nsParser;
  private TagNode context;

  public UnsetEvaluator(TagNode context) throws RuleException {
    this.context=context;
    int pos = 0;

    XmlAttribute a = null;
    // Only item, attr and ns are accepted, compared case-insensitively; any other attribute fails
    // construction with a RuleException.
    Enumeration attrs = this.context.attributes.elements();
    while(attrs.hasMoreElements()) {
      a = ((XmlAttribute)attrs.nextElement());
      String name = a.getName();
      String value = a.getValue();
      if (name.equalsIgnoreCase("item")) {
        itemParser = new FormatterExpressionParser(value, this.context);
      }else if (name.equalsIgnoreCase("attr")) {
        attrParser = new FormatterExpressionParser(value, this.context);
      }else if (name.equalsIgnoreCase("ns")) {
        nsParser = new FormatterExpressionParser(value, this.context);
      }else {
        throw new RuleException("rsb:unset", "Unknown attribute \"" + name + "\".", this.context);
      }
      pos++;
    }
  }
  @Override
  public void evaluate(CacheContext ctx) throws FunctionException {
    // The statement is begun and the tag's location set on the context before any expression is
    // evaluated.
    ctx.beginStatement();
    ctx.setLocation(context.location);
    evaluateUnset(this, ctx);
  }
  public static void evaluateUnset(UnsetEvaluator eval, CacheContext ctx) throws FunctionException {
    String nsUri = null;
    String attrName = null;
    AttributeRecord target = null;
    if(eval.itemParser != null) {
      // With no item expression, the context's default item is the target.
      target = ctx.getItem(eval.itemParser.evaluateToString(ctx));
    } else {
      target = ctx.getDefaultItem();
    }
    if(eval.attrParser != null) {
      attrName = eval.attrParser.evaluateToString(ctx);
      int n = 0;
      int i = 0;
      // "item.attr" selects the attribute of another item
      if((i = attrName.indexOf(46)) != -1)
      {
        // The split happens at the first dot, so "orders.total" retargets the item "orders" and
        // removes its attribute "total".
        target = ctx.getItem(attrName.substring(0, i));
        attrName = attrName.substring(i+1);
      }
    }
    if(eval.nsParser != null) {
      // The namespace is applied to the target before any removal, and only when a target item was
      // found.
      NamespaceDecl nsDecl = new NamespaceDecl(eval.nsParser.evaluateToString(ctx));
      if(nsDecl == null) {
        throw new RuleException("rsb:unset", "Invalid namespace declaration: " + eval.nsParser.evaluateToString(ctx), eval.context);
      }
      // A missing item has no namespace to set.
      if(target != null)
        target.setNamespace(nsDecl.prefix, nsDecl.uri);
    }
    // An attribute name takes priority. The whole item is removed only when no attr was given and
    // an item expression exists, so the default item is never removed.
    if(target != null) {
      if(attrName != null) {
        target.removeAttribute(attrName);
      } else if(eval.itemParser != null){
        // The item expression is evaluated again for each use. Names beginning with "_", such as
        // "_temp", are refused with a RuleException.
        if(eval.itemParser.evaluateToString(ctx).startsWith("_"))
          throw new RuleException("rsb:unset", "You cannot delete an item whose name start with _" + " :" + eval.itemParser.evaluateToString(ctx), eval.context);
        ctx.removeItem(eval.itemParser.evaluateToString(ctx));
      }
    }
  }


  /**
   * This constructor leaves context null, so the parsers get no tag node and writeTo emits no
   * location line.
   */
  public UnsetEvaluator(String item, String attr, String ns) throws RuleException {
    if (item != null) {
      itemParser = new FormatterExpressionParser(item, null);
    }
    if (attr != null) {
      attrParser = new FormatterExpressionParser(attr, null);
    }
    if (ns != null) {
      nsParser = new FormatterExpressionParser(ns, null);
    }
  }

  @Override
  public void accept(CodeGenerator g) throws FunctionException {
    // Code generators other than CodeWriter are only told that an rsb:unset tag was met.
    if (g instanceof CodeWriter) {
      writeTo((CodeWriter)g);
    } else {
      g.visitUnknown("rsb:unset");
    }
  }


  private void writeTo(CodeWriter g) throws FunctionException {
    if(context != null) {
      g.appendLocation(context).newLine();
    }
    // The emitted call passes the three parsers, then the context variable, matching the argument
    // order of evaluateUnset.
    g.append("RSBUnsetKeyWord.Exec(");
    g.appendParsers("RSBUnsetKeyWord", itemParser, attrParser, nsParser)
      .append(", ");
    g.appendContextVar()
      .append(")")
      .endStatement();
  }
}
