package RalviVio;

import java.util.Vector;

/**
 * A bracketed part of a script expression: "[item.attr | f(params) | g]" (type 0), the value of
 * the attribute of the item (the default item when none is named) passed through the calls in
 * turn, or "[name(params) | ...]" (type 1), the value of the function named.
 */
public class FormatterChain {
  public int type;
  public FormatterExpressionParser item;
  public FormatterExpressionParser attribute;
  public Vector calls = new Vector();

  public String evaluate(CacheContext context, TagNode node) throws FunctionException {
    String value = null;
    String function = null;
    if (type == 1) {
      function = valueOf(attribute, context);
    } else {
      AttributeRecord record = item == null ? context.getDefaultItem() : context.getItem(valueOf(item, context));
      value = record == null ? null : record.getValue(valueOf(attribute, context));
    }
    for (Object call : calls) {
      value = ((FormatterCall) call).apply(context, value, function);
    }
    return value;
  }

  /**
   * The text of a name or parameter of a chain: its formatters evaluated, or its text.
   */
  static String valueOf(FormatterExpressionParser part, CacheContext context) throws FunctionException {
    return part.hasFormatters() ? part.evaluate(context) : part.toString();
  }
}
