package RalviVio;

import java.util.Vector;

/**
* <p>Parses ipl expressions and convert them in a sequence of ipl formatters. Evaluates the formatters. </p>
*/
public class FormatterExpressionParser {

  /**
   * TEXT is outside brackets; ATTRIBUTE follows '['; FORMATTER follows the item dot; AFTER_CALL
   * follows '|' or a closed call; PARAMS is inside parentheses; the quoted states collect a quoted
   * parameter and AFTER_QUOTE follows its closing quote; the escape states follow a backslash and
   * return to previousState.
   */
  private static final int STATE_FORMATTER = 3;
  private static final int STATE_AFTER_QUOTE = 4;
  private static final int STATE_ESCAPE = 2;
  private static final int STATE_AFTER_CALL = 7;
  private static final int STATE_ATTRIBUTE = 8;
  private static final int STATE_PARAMS = 5;
  private static final int STATE_DOUBLE_QUOTED = 9;
  private static final int STATE_SINGLE_QUOTED = 6;
  private static final int STATE_TEXT = 1;
  private static final int STATE_ESCAPE_IN_QUOTE = 10;
  private String source = "";
  private FormatterChain formatter = null;
  private String functionName = "";
  private Vector params = new Vector();

  private boolean hasFormatters;
  private Vector parts;
  private String literal = "";
  private int nesting = 0;
  private TagNode context;
  private int previousState = STATE_TEXT;
  private int state = STATE_TEXT;
  private StringBuffer buffer = null;

  /**
  * Creates an instance of FormatterExpressionParser and parses a given expression.
  * @param s Expression source to be parsed.
  * @param node TagNode context for this expression.
  * @throws RuleException May be thrown if parsing fails.
  */
  public FormatterExpressionParser(String s, TagNode node) throws RuleException {
    this(s, node, false);
  }

  /**
  * Creates an instance of FormatterExpressionParser and parses a given expression.
  * @param s Expression source to be parsed.
  * @param node TagNode context for this expression.
  * @param isArgument Flag indicating that this expression is a value of formatter's or function's parameter.
  * @throws RuleException May be thrown if parsing fails.
  */
  public FormatterExpressionParser(String s, TagNode node, boolean isArgument) throws RuleException {
    parts = new Vector();
    hasFormatters = false;
    context = node;

    literal = "";


    // parse string
    buffer = new StringBuffer(s.length() + 32);
    parse(s);

    // Nested argument parsers skip finish, so their trailing text is not added to parts, literal
    // stays empty and an unterminated state is not reported.
    if (!isArgument) {
      finish();
    }
  }

  /**
  * Parse an expression, add it to a list of tokens.
  * @param s Expression that needs to be parsed.
  * @throws RuleException May be thrown if it fails.
  */
  public void parse(String s) throws RuleException {
    // source accumulates across calls, and state and buffer carry over, so an expression may
    // arrive in several chunks.
    source += s;
    if (s.length() == 0) {
      return;
    }
    char ch;
    for (int i = 0; i < s.length(); i++) {
      ch = s.charAt(i);
      switch (ch) {
        case '"':
          if (state == STATE_PARAMS) {
            buffer.setLength(0);
            state = STATE_DOUBLE_QUOTED;
            continue;
          }
          // $[X | name("\""."testX")];
          else if (state == STATE_ESCAPE_IN_QUOTE) {
            buffer.append('\"');
            state = previousState;
            continue;
          } else if (state == STATE_DOUBLE_QUOTED) {
            // The quoted text is parsed again as an expression, so brackets inside quotes still
            // form formatters.
            params.addElement(new FormatterExpressionParser(buffer.toString(), context, true));
            buffer.setLength(0);
            state = STATE_AFTER_QUOTE;
            continue;
          }
          break;
        case '\'':
          if (state == STATE_PARAMS) {
            buffer.setLength(0);
            state = STATE_SINGLE_QUOTED;
            continue;
          }
          // $[X | name('\''testX')];
          // Escaped single quote in a formatter param
          else if (state == STATE_ESCAPE_IN_QUOTE) {
            buffer.append('\'');
            state = previousState;
            continue;
          } else if (state == STATE_SINGLE_QUOTED) {
            params.addElement(new FormatterExpressionParser(buffer.toString(), context, true));
            buffer.setLength(0);
            state = STATE_AFTER_QUOTE;
            continue;
          }
          break;
        case '(':
          if (state == STATE_AFTER_CALL) {
            functionName = buffer.toString().trim();
            buffer.setLength(0);
            state = STATE_PARAMS;
            continue;
          } else if ((state == STATE_FORMATTER || state == STATE_ATTRIBUTE) && nesting == 0) {
            if (buffer.length() == 0) {
              throw new RuleException("rsb:format", "Invalid formatter, class and function name must be specified.", context);
            }
            String cl = buffer.toString().trim();

            formatter.type = 1;
            formatter.attribute = new FormatterExpressionParser(cl, context, true);
            buffer.setLength(0);
            functionName = "FUNC";
            state = STATE_PARAMS;
            continue;
          }
          break;
        case ')':
          if (state == STATE_PARAMS) {
            String str = buffer.toString().trim();
            if (str.trim().length() > 0) {
              params.addElement(new FormatterExpressionParser(str, context, true));
            }


            formatter.calls.addElement(new FormatterCall(functionName,params, s, context));
            functionName = "";
            params = new Vector();
            buffer.setLength(0);
            state = STATE_AFTER_CALL;
            continue;
          }
          // After a previous parameter was evaluated, and before a second was. #[Str( "testParam1" "," "testParam2")  ]
          else if (state == STATE_AFTER_QUOTE) {
            // The quoted last parameter is already in params; anything but whitespace after the
            // closing quote is rejected.
            formatter.calls.addElement(new FormatterCall(functionName, params, s, context));
            functionName = "";
            params = new Vector();
            if (buffer.toString().trim().length() > 0) {
              throw new RuleException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
            }
            buffer.setLength(0);
            state = STATE_AFTER_CALL;
            continue;
          }
          break;
        case ',':
          if (state == STATE_PARAMS) {
            // An empty parameter between commas is still added, while ')' skips only a blank last
            // one; "f(a,)" gives one parameter, "f(,b)" gives two.
            params.addElement(new FormatterExpressionParser(buffer.toString().trim(), context, true));
            buffer.setLength(0);
            state = STATE_PARAMS;
            continue;
          }
          // After a previous parameter was evaluated, and before a second was. #[Str( "testParam1" "," "testParam2")  ]
          else if (state == STATE_AFTER_QUOTE) {
            if (buffer.toString().trim().length() > 0) {
              throw new RuleException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
            }
            buffer.setLength(0);
            state = STATE_PARAMS;
            continue;
          }
          break;
        case '.':
          // Only the first unnested dot splits item from attribute, since the state then leaves
          // ATTRIBUTE; "[a.b.c]" gives item "a" and attribute "b.c".
          if (state == STATE_ATTRIBUTE && nesting == 0) {
            if (buffer.length() == 0) {
              throw new RuleException("rsb:format", "Invalid formatter, the item name is empty.", context);
            }
            if (formatter.item != null) {
              throw new RuleException("rsb:format", "Invalid formatter", context);
            }

            formatter.item = new FormatterExpressionParser(buffer.toString().trim(), context, true);
            buffer.setLength(0);
            state = STATE_FORMATTER;
            continue;
          }
          break;
        case '[':
          // Text before the bracket is kept as its own part.
          if (state == STATE_TEXT) {
            hasFormatters = true;
            if (buffer.length() > 0) {
              parts.addElement(buffer.toString());
            }
            formatter = new FormatterChain();
            buffer.setLength(0);
            state = STATE_ATTRIBUTE;
            continue;
          } else if (state == STATE_ESCAPE && previousState == STATE_TEXT) {
            buffer.append('[');
            state = previousState;
            continue;
          } else if (state == STATE_FORMATTER || state == STATE_ATTRIBUTE) {
            buffer.append('[');
            nesting++;
            continue;
          } else if (state == STATE_AFTER_CALL) {
            throw new RuleException("rsb:format", "Malformed formatter, formatter name must be specified. Evaluating " + source, context);
          }
          break;
        case '\\':
          if (state == STATE_TEXT) {
            previousState = state;
            state = STATE_ESCAPE;
            continue;
          }
          // Store the status where the escape char was called
          else if (state == STATE_SINGLE_QUOTED || state == STATE_DOUBLE_QUOTED) {
            previousState = state;
            state = STATE_ESCAPE_IN_QUOTE;
            continue;
          } else if (state == STATE_ESCAPE) {
            state = previousState;
            buffer.append('\\');
            continue;
          }
          break;
        case ']':
          // A trailing name without parentheses becomes a call; "[x | upper]" adds the call
          // "upper" here.
          if (state == STATE_AFTER_CALL) {
            String str = buffer.toString().trim();

            if (str.length() > 0) {
              formatter.calls.addElement(new FormatterCall(str, params,s, context));
            }
            parts.addElement(formatter);
            formatter = new FormatterChain();
            params = new Vector();
            buffer.setLength(0);
            state = STATE_TEXT;
            continue;
          } else if (state == STATE_FORMATTER || state == STATE_ATTRIBUTE) {
            if (nesting == 0) {
              if (buffer.length() == 0) {
                throw new RuleException("rsb:format", "Invalid formatter, attribute name must be specified.", context);
              } else {
                formatter.attribute = new FormatterExpressionParser(buffer.toString().trim(), context, true);
              }

              // A plain "[name]" gets a single call built from the context and the current chunk.
              formatter.calls.addElement(new FormatterCall(context,s));
              parts.addElement(formatter);
              formatter = new FormatterChain();
              buffer.setLength(0);
              state = STATE_TEXT;
              continue;
            } else {
              nesting--;
              buffer.append(']');
              continue;
            }
          } else if (state == STATE_ESCAPE && previousState == STATE_TEXT) {

            buffer.append(']');
            state = previousState;
            continue;
          }
          break;
        case 't':
          if (state == STATE_ESCAPE) {
            buffer.append('\t');
            state = previousState;
            continue;
          }
          break;
        case 'n':
          if (state == STATE_ESCAPE) {
            buffer.append('\n');
            state = previousState;
            continue;
          }
          break;
        case 'r':
          if (state == STATE_ESCAPE) {
            buffer.append('\r');
            state = previousState;
            continue;
          }
          break;
        case '|':
          if ((state == STATE_FORMATTER || state == STATE_ATTRIBUTE)) {
            if (nesting == 0) {
              if (buffer.length() == 0) {
                throw new RuleException("rsb:format", "Invalid formatter, attribute name must be specified.", context);
              } else {
                String str = buffer.toString().trim();

                // Unlike the other nested parsers this one runs finish, so an unterminated bracket
                // or quote in the attribute throws here.
                formatter.attribute = new FormatterExpressionParser(str, context, false);
                buffer.setLength(0);
                state = STATE_AFTER_CALL;
                continue;
              }
            } else {
                  // Inside nested brackets the pipe is ordinary text.
                  break;
            }
          }
          else if(state == STATE_AFTER_CALL){
              // Chained calls without parentheses: in "[x | a | b]" this adds "a", and ']' later
              // adds "b".
              String str = buffer.toString().trim();
              if (str.length() > 0) {
                formatter.calls.addElement(new FormatterCall(str, params,s, context));
              }
              params = new Vector();
              buffer.setLength(0);
              state = STATE_AFTER_CALL;
              continue;
          }
              break;
      }

      // An unrecognized escape keeps its backslash; "\x" yields "\x".
      if(state == STATE_ESCAPE || state == STATE_ESCAPE_IN_QUOTE) {
        buffer.append("\\"+ch);
        state = previousState;
      } else {
        buffer.append(ch);
      }
    }
  }

  /**
  * Evaluates the formatters of this expression; literal text before the first formatter is skipped.
  * @param ctx Cache context to be passed to the evaluators.
  * @return String after evaluation.
  * @throws FunctionException May be thrown if an exception occurs in the evaluator.
  */
  public String evaluate(CacheContext ctx) throws FunctionException {
    // Without formatters this returns an empty string, whereas evaluateToString returns the
    // literal.
    if (!hasFormatters) {
      return "";
    }

    String value = "";
    boolean wasStatement = false;
    for (int i = 0; i < parts.size(); i++) {
      Object obj = parts.elementAt(i);
      if (obj instanceof String) {
        // Text before the first formatter is dropped; text after one is kept.
        if (wasStatement) {
          value += obj;
        }
      } else {
        FormatterChain f = (FormatterChain)obj;
        value += f.evaluate(ctx, context);
        wasStatement = true;
      }
    }
    return value;
  }

  /**
  * Return the literal string used in this expression.
  * @return The literal string.
  */
  public String getLiteral() {
    // With formatters, only the text before the first formatter is returned.
    if (!hasFormatters) {
      return literal;
    }

    String value = "";
    for (int i = 0; i < parts.size(); i++) {
      Object obj = parts.elementAt(i);
      if (obj instanceof String) {
        value += obj;
      } else {
        break;
      }
    }
    return value;
  }

  /**
  * Evaluate the expression, returns the result and convert it to a string. It can be evaluated at runtime and at load time.
  * @param ctx CacheObject context to be passed to the evaluators.
  * @return Evaluation as a string.
  * @throws FunctionException May be thrown if the expression has formatters and one of the evaluators failed.
  */
  public String evaluateToString(CacheContext ctx) throws FunctionException {
    String result = "";

    // A null context is allowed only for plain literals.
    if (ctx == null && hasFormatters) {
      throw new RuleException("rsb:format", "Strings with formatters can only be evaluated at runtime.", context);
    }

    if (!hasFormatters) {
      return literal;
    }

    for (int i = 0; i < parts.size(); i++) {
      Object obj = parts.elementAt(i);
      if (obj instanceof String) {
        result += obj;
      } else {
        FormatterChain f = (FormatterChain)obj;
        String value = f.evaluate(ctx, context);

        // A lone formatter's value is returned as is, even null; in mixed expressions null values
        // are skipped.
        if (parts.size() == 1) {
          result = value;
        }else if(value != null){
          result += value;
        }
      }

    }
    return result;
  }

  /**
  * Finish the parsing of a string.
  * @throws RuleException May be raised if an exception occours.
  */
  private void finish() throws RuleException {
    // Any open bracket, quote or pending escape at the end makes a top-level expression fail.
    if (state != STATE_TEXT) {
      throw new RuleException("rsb:format", "Malformed formatter. Evaluating " + source, context);
    }
    if (state == STATE_ESCAPE) {
      buffer.append('\\');
    }

    // literal is set only when no formatter appeared.
    if (!hasFormatters) {
      literal = buffer.toString();
    }

    if (buffer.length() > 0) {
      parts.addElement(buffer.toString());
    }

    // The buffer is released, so parse must not be called after finish.
    buffer = null;
  }

  /**
  * Check for formatters.
  * @return A flag indicating if any formatters were found during parsing of the expression.
  */
  public boolean hasFormatters() {
    return hasFormatters;
  }

  /**
  * Override method that returns the source rule definition.
  * @return The source rule definition.
  */
  @Override
  public String toString() {
    return source;
  }
}
