package RalviVio;

import java.util.Map;
import java.util.Vector;

/**
 * One step of a formatter chain: the formatter of its name, with its parameters, or, without a
 * name, the value as it is. The name "FUNC" stands for the function the chain itself names,
 * "[name(params)]".
 */
public class FormatterCall {
  /** The formatters and functions of script expressions, by name. */
  private static final Map<String, Class<? extends Function>> FORMATTERS = Map.of(
      "anchor", AnchorFunction.class, "decimal", DecimalFormatter.class,
      "directory", DirectoryFormatter.class, "urldecode", UrlDecodeFormatter.class,
      "getcwd", CurrentDirectoryFunction.class);

  private final String name;
  private final Vector params;
  private final String source;
  private final TagNode node;

  public FormatterCall(String name, Vector params, String source, TagNode node) {
    this.name = name;
    this.params = params;
    this.source = source;
    this.node = node;
  }

  /** The call of a plain "[item.attr]": the value as it is. */
  public FormatterCall(TagNode node, String source) {
    this(null, new Vector(), source, node);
  }

  /**
   * The value formatted; function names the function of a "FUNC" call.
   */
  public String apply(CacheContext context, String value, String function) throws FunctionException {
    if (name == null) {
      return value;
    }
    String formatter = "FUNC".equals(name) ? function : name;
    Class<? extends Function> type = FORMATTERS.get(formatter.toLowerCase());
    if (type == null) {
      throw new RuleException("rsb:format", "The formatter '" + formatter + "' is not known. Evaluating "
          + source, node);
    }
    String[] args = new String[params.size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = FormatterChain.valueOf((FormatterExpressionParser) params.get(i), context);
    }
    try {
      return type.getDeclaredConstructor().newInstance().evaluate(new String[] { value }, args);
    } catch (ReflectiveOperationException e) {
      throw new FunctionException("rsb:format", ExceptionUtils.getMessage(e));
    }
  }

  /** The name a formatter is known by in scripts, or its class name. */
  public static String nameOf(Object formatter) {
    for (Map.Entry<String, Class<? extends Function>> e : FORMATTERS.entrySet()) {
      if (e.getValue() == formatter.getClass()) {
        return e.getKey();
      }
    }
    return formatter.getClass().getSimpleName();
  }
}
