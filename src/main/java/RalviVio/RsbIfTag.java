/*
 * Conditional tag that renders its child tags only when a test holds, and otherwise renders an
 * attached else branch. The test is either a free expression from exp, whose outcome is cached in
 * a static map shared by all tags, or a check of an item or attribute in the cache context under
 * an operator such as null, notnull, hasvalue, equals or lessthan. The tag can be built from a
 * parsed TagNode or from plain strings. Besides rendering, it can emit equivalent source code
 * through a CodeWriter, including the else branch and any break or continue action.
 */
package RalviVio;

import java.util.Enumeration;

public class RsbIfTag implements Renderable, TagHandler {
    /**
     * Shared by every instance and keyed by the expression text after it is evaluated against the
     * context, so the same text seen again skips parsing and evaluation.
     */
    private static final CacheMap < String, Boolean > expressionCache = new CacheMap < String, Boolean > ();
    protected FormatterExpressionParser attrExpr;
    protected String action;
    protected Renderable elseElement;
    protected FormatterExpressionParser itemExpr;
    /**
     * Used when no operator attribute is given; with it, a test on an existing item without an
     * attribute is true.
     */
    protected String operator = "notnull";
    protected FormatterExpressionParser valueExpr;
    protected FormatterExpressionParser testExpr;
    protected TagNode tagNode;
    public RsbIfTag() {}
    /**
     * Each attribute name is matched without regard to case, and an unknown name throws. The else
     * branch starts empty and is set later by attachElse.
     */
    public RsbIfTag(final TagNode tagNode) throws RuleException {
        this.tagNode = tagNode;
        this.elseElement = null;
        int count = 0;
        final Enumeration enumeration = this.tagNode.attributes.elements();
        while (enumeration.hasMoreElements()) {
            final XmlAttribute attribute = (XmlAttribute) enumeration.nextElement();
            final String name = attribute.getName();
            final String value = attribute.getValue();
            if (name.equalsIgnoreCase("attr")) {
                this.attrExpr = new FormatterExpressionParser(value, this.tagNode);
            } else if (name.equalsIgnoreCase("value")) {
                this.valueExpr = new FormatterExpressionParser(value, this.tagNode);
            } else if (name.equalsIgnoreCase("action")) {
                this.action = value;
            } else if (name.equalsIgnoreCase("item")) {
                this.itemExpr = new FormatterExpressionParser(value, this.tagNode);
            } else if (name.equalsIgnoreCase("operator")) {
                // Lowercased so that a value such as "LessThan" matches the lowercase names tested
                // in compareValues and evaluate.
                this.operator = value.toLowerCase();
            } else if (name.equalsIgnoreCase("exp")) {
                this.testExpr = new FormatterExpressionParser(value, this.tagNode);
            } else {
                throw new RuleException("rsb:if", "Unknown attribute " + name + ".", this.tagNode);
            }
            ++count;
        }
        // An item alone is not enough; either an attribute or an expression must be present.
        if (this.attrExpr == null && this.testExpr == null) {
            throw new RuleException("rsb:if", "Attribute 'attr' or 'exp' must be specified for rsb:if.", this.tagNode);
        }
    }
    /**
     * The equality operators compare exact strings. Any other operator first tries both values as
     * doubles and falls back to String.compareTo when either does not parse. An operator other
     * than lessthan or greaterthan yields false. For example, lessthan on "9" and "10" is true
     * numerically, while the string order would give false.
     */
    private boolean compareValues(final String actual, final String expected) {
        boolean result = false;
        if (this.operator.equals("equals")) {
            return actual.equals(expected);
        }
        if (this.operator.equals("equalsignorecase")) {
            return actual.equalsIgnoreCase(expected);
        }
        if (this.operator.equals("notequals")) {
            return !actual.equals(expected);
        }
        try {
            final double double1 = Double.parseDouble(actual);
            final double double2 = Double.parseDouble(expected);
            if (this.operator.equals("lessthan")) {
                if (double1 < double2) {
                    result = true;
                }
                return result;
            }
            if (this.operator.equals("greaterthan") && double1 > double2) {
                result = true;
            }
            return result;
        } catch (Exception ex) {
            // not numeric: compare as strings
            if (this.operator.equals("lessthan")) {
                if (actual.compareTo(expected) < 0) {
                    result = true;
                }
                return result;
            }
            // Lexicographic order: "b" greaterthan "abc" is true because 'b' follows 'a'.
            if (this.operator.equals("greaterthan") && actual.compareTo(expected) > 0) {
                result = true;
            }
            return result;
        }
    }
    @Override
    public void render(final CacheContext cacheContext) throws FunctionException {
        // The context is told a statement begins, and where, before the condition or any child
        // runs.
        cacheContext.beginStatement();
        cacheContext.setLocation(this.tagNode.location);
        // Children render in document order, and any child without a handler is skipped. A break
        // or continue action is thrown only after all children have rendered and only when the
        // condition held; the else branch never triggers it.
        if (this.evaluateCondition(cacheContext)) {
            final Enumeration enumeration = this.tagNode.getChildren().elements();
            while (enumeration.hasMoreElements()) {
                final Renderable renderable = (Renderable) ((TagNode) enumeration.nextElement()).handler;
                if (renderable != null) {
                    renderable.render(cacheContext);
                }
            }
            if (this.action != null) {
                if (this.action.equalsIgnoreCase("break")) {
                    throw new BreakException(this.tagNode);
                }
                if (this.action.equalsIgnoreCase("continue")) {
                    throw new ContinueException(this.tagNode);
                }
            }
        } else if (this.elseElement != null) {
            this.elseElement.render(cacheContext);
        }
    }
    protected boolean evaluateCondition(final CacheContext cacheContext) throws FunctionException {
        return evaluate(this, cacheContext);
    }
    /**
     * When exp is set it decides alone, and item, attr, operator and value are ignored. Otherwise
     * the test looks up an item and attribute in the context and applies the operator.
     */
    public static boolean evaluate(final RsbIfTag rsbIfTag, final CacheContext cacheContext) throws FunctionException {
        boolean result = false;
        if (rsbIfTag.testExpr != null) {
            // The exp attribute is itself a formatter expression, so its text is produced first
            // and then parsed as an expression.
            final String expression = rsbIfTag.testExpr.evaluateToString(cacheContext);
            // results are cached by expression text
            if (RsbIfTag.expressionCache.containsKey(expression)) {
                result = RsbIfTag.expressionCache.get(expression);
            } else {
                try {
                    final ExpressionParser parsed = ExpressionParser.parse(expression, 1);
                    try {
                        final String evaluated = parsed.evaluate(null);
                        try {
                            // The evaluated text is read as a boolean with a default of false; if
                            // it cannot be read that way, any non-blank text counts as true.
                            result = StringUtil.toBoolean(evaluated, false);
                        } catch (ParseException ex) {
                            result = !StringUtil.isBlank(evaluated);
                        }
                    } catch (EvalException ex) {
                        throw new RuleException("rsb:if", "Failed to eval expression: " + expression + ". Error: " + ExceptionUtils.getMessage(ex), rsbIfTag.tagNode);
                    }
                    // Only a result that was produced is cached; a parse or evaluation failure
                    // throws before reaching this point.
                    RsbIfTag.expressionCache.put(expression, result);
                } catch (EvalException ex) {
                    throw new RuleException("rsb:if", "Cannot parse expression: " + expression + ". Error: " + ExceptionUtils.getMessage(ex), rsbIfTag.tagNode);
                }
            }
        } else {
            // Attribute mode: attr holds the item found, and s holds the attribute name, which
            // stays null when only an item is given.
            AttributeRecord attr = null;
            String s = null;
            if (rsbIfTag.itemExpr != null) {
                attr = cacheContext.getItem(rsbIfTag.itemExpr.evaluateToString(cacheContext));
            }
            if (rsbIfTag.attrExpr != null) {
                int index = -1;
                int n;
                // "item.attr" selects the attribute of a named item
                if ((n = rsbIfTag.attrExpr.evaluateToString(cacheContext).indexOf('.')) != -1) {
                    attr = cacheContext.getItem(rsbIfTag.attrExpr.evaluateToString(cacheContext).substring(0, n));
                    s = rsbIfTag.attrExpr.evaluateToString(cacheContext).substring(n + 1);
                } else {
                    s = rsbIfTag.attrExpr.evaluateToString(cacheContext);
                    // Without a dot, the item attribute's item is used if given, and otherwise the
                    // context's default item.
                    if (rsbIfTag.itemExpr == null) {
                        attr = cacheContext.getDefaultItem();
                    }
                }
            }
            // A missing item makes null true, while hasvalue and notnull stay false; any other
            // operator cannot be applied and throws, naming the item or attribute that was looked
            // up.
            if (attr == null) {
                if (rsbIfTag.operator.equals("null")) {
                    result = true;
                } else if (rsbIfTag.operator.equals("hasvalue")) {
                    result = false;
                } else if (!rsbIfTag.operator.equals("notnull")) {
                    String message = "";
                    if (rsbIfTag.itemExpr != null) {
                        message = "Item " + rsbIfTag.itemExpr.evaluateToString(cacheContext);
                    } else if (rsbIfTag.attrExpr != null) {
                        message = "Attribute " + rsbIfTag.attrExpr.evaluateToString(cacheContext);
                    }
                    throw new RuleException("rsb:if", message + " does not exist, only null and notnull operators can be evaluated.", rsbIfTag.tagNode);
                }
            } else if (s != null) {
                Object o = null;
                final int countValues = attr.countValues(s);
                String expected = null;
                if (rsbIfTag.valueExpr != null) {
                    expected = rsbIfTag.valueExpr.evaluateToString(cacheContext);
                }
                // Whenever the attribute has a value and a value is given, compareValues decides,
                // whatever the operator. So with operator null and value "5" on an existing
                // attribute, the result is false, because compareValues returns false for null.
                if (countValues > 0 && expected != null) {
                    result = rsbIfTag.compareValues(attr.getValue(s), expected);
                } else if (rsbIfTag.operator.equals("null")) {
                    if (countValues == 0) {
                        result = true;
                    }
                } else if (rsbIfTag.operator.equals("notnull")) {
                    if (countValues > 0) {
                        result = true;
                    }
                } else if (!rsbIfTag.operator.equals("hasvalue")) {
                    if (countValues > 1) {
                        throw new RuleException("rsb:if", "The attribute '" + s + "' has more than one value. It cannot be compared with a single value.", rsbIfTag.tagNode);
                    }
                    if (countValues == 0) {
                        throw new RuleException("rsb:if", "The attribute '" + s + "' does not exist.", rsbIfTag.tagNode);
                    }
                    throw new RuleException("rsb:if", "The value '" + rsbIfTag.valueExpr + "' against which the attribute '" + s + "' was being compared evaluates to null.", rsbIfTag.tagNode);
                } else {
                    // hasvalue needs a value that is neither null nor empty, whereas notnull only
                    // needs a count above zero.
                    final String value = attr.getValue(s);
                    if (value != null && !value.equals("")) {
                        result = true;
                    }
                }
            } else if (rsbIfTag.operator.equals("notnull")) {
                result = true;
            } else if (!rsbIfTag.operator.equals("null")) {
                throw new RuleException("rsb:if", "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.", rsbIfTag.tagNode);
            }
        }
        return result;
    }
    @Override
    public void attachElse(final TagNode childNode) {
        if (childNode.handler instanceof ExecutableNode) {
            this.tagNode.removeChild(childNode);
            this.elseElement = (ExecutableNode) childNode.handler;
        }
    }
    /**
     * Builds a tag without a TagNode, so expressions are parsed with a null node and there are no
     * children. The operator is kept exactly as passed, and notnull remains when none is passed.
     */
    public RsbIfTag(final String itemString, final String attrString, final String operator, final String valueString, final String expressionString, final String action) throws RuleException {
        if (itemString != null) {
            this.itemExpr = new FormatterExpressionParser(itemString, null);
        }
        if (attrString != null) {
            this.attrExpr = new FormatterExpressionParser(attrString, null);
        }
        if (operator != null) {
            this.operator = operator;
        }
        if (valueString != null) {
            this.valueExpr = new FormatterExpressionParser(valueString, null);
        }
        if (expressionString != null) {
            this.testExpr = new FormatterExpressionParser(expressionString, null);
        }
        if (action != null) {
            this.action = action;
        }
    }
    @Override
    public void writeTo(final CodeGenerator codeGenerator) throws FunctionException {
        if (codeGenerator instanceof CodeWriter) {
            this.generateCode((CodeWriter) codeGenerator);
        } else {
            codeGenerator.visitUnknown("rsb:if");
        }
    }
    /**
     * Emits the location, the if header, each child's code in order, a throw for a break or
     * continue action, the optional else branch, and the closing brace.
     */
    private void generateCode(final CodeWriter codeWriter) throws FunctionException {
        if (this.tagNode != null) {
            codeWriter.appendLocation(this.tagNode).newLine();
        }
        this.writeIfHeader(codeWriter);
        // A tag built from strings has no children.
        final Enumeration enumeration = this.tagNode == null ? java.util.Collections.emptyEnumeration()
            : this.tagNode.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            final Renderable renderable = (Renderable) ((TagNode) enumeration.nextElement()).handler;
            if (renderable != null) {
                renderable.writeTo(codeWriter);
            }
        }
        if (this.action != null) {
            if (this.action.equalsIgnoreCase("break")) {
                codeWriter.append("throw new RSBBreakException(null)").endStatement();
            }
            if (this.action.equalsIgnoreCase("continue")) {
                codeWriter.append("throw new RSBContinueException(null)").endStatement();
            }
        }
        if (this.elseElement != null) {
            // The header indented the body, so indentation is dropped before "} else {" and
            // restored after it. The final unindent then balances the indent that is left open,
            // with or without an else branch.
            codeWriter.unindent().append("} else {").newLine().indent();
            this.elseElement.writeTo(codeWriter);
        }
        codeWriter.unindent().append("}").newLine();
    }
    /**
     * The emitted condition calls RSBIfKeyWord.Exec with this tag's item, attr, operator, value,
     * exp and action as written by writeTag, plus the context variable. The body that follows is
     * indented.
     */
    protected void writeIfHeader(final CodeWriter codeWriter) throws FunctionException {
        codeWriter.append("if (RSBIfKeyWord.Exec(");
        codeWriter.writeTag("RSBIfKeyWord", this.itemExpr, this.attrExpr, this.operator, this.valueExpr, this.testExpr, this.action).append(", ");
        codeWriter.appendContextVar().append(")) {").newLine().indent();
    }
}
