/*
 * Base for rewriters that walk an expression tree and return a replacement. rewriteExpression
 * sends column expressions and criteria to per-type hooks that subclasses can override. Each hook
 * rewrites the children and builds a new node only when some child comes back as a different
 * object, so an unchanged subtree keeps its identity. applyRewrite then reports a change by
 * reference inequality. mode records the context: it is set once, on the first expression seen,
 * and switched to FORMULA while a function's arguments are processed.
 */
package RalviVio;

/**
 * Base class for expression transformers/rewriters.
 */
abstract class FormulaRewriter
{
    /**
     * This holds the output of the most recent applyRewrite and is read through getResult.
     */
    private Expression result;
    protected Expression source;

    public static enum TraversalMode {NONE, COLUMNS, FORMULA, CRITERIA};
    /**
     * mode leaves NONE only on the first column or criteria input; applyRewrite never resets it,
     * so a reused instance keeps the mode from its first run.
     */
    protected TraversalMode mode = TraversalMode.NONE;

    protected FormulaRewriter() {
    }

    /**
     * The result is true only when a different object came back; a newly built but equal tree
     * still counts as a change.
     */
    protected boolean applyRewrite(Expression input) throws Exception {
        this.source = input;
        this.result = rewriteExpression(source);
        return result != source;
    }

    protected Expression getResult() {
        return result;
    }

    /**
     * Expressions that are neither ColumnExpr nor Criteria come back unchanged. ColumnExpr is
     * tested first, so an object of both types takes the column path.
     */
    protected Expression rewriteExpression(Expression input) throws Exception {
        Expression output = input;
        if (input instanceof ColumnExpr) {
            if (mode == TraversalMode.NONE) {
                mode = TraversalMode.COLUMNS;
            }
            output = rewriteOperand((ColumnExpr) input);
        }
        else if (input instanceof Criteria) {
            if (mode == TraversalMode.NONE) {
                mode = TraversalMode.CRITERIA;
            }
            output = rewriteCriteria((Criteria) input);
        }
        return output;
    }

    /**
     * The instanceof tests run in this order, so a type that matches several of them takes the
     * first branch; unmatched operand types come back as they are.
     */
    protected ColumnExpr rewriteOperand(ColumnExpr input) throws Exception {
        ColumnExpr output = input;
        if (input instanceof ColumnField) {
            output = identityConstant((ColumnField) input);
        }
        else if (input instanceof FunctionExpr) {
            output = rewriteFunction((FunctionExpr) input);
        }
        else if (input instanceof ComparisonOperand) {
            output = rewriteComparison((ComparisonOperand) input);
        }
        else if (input instanceof FieldRef) {
            output = identityFieldRef((FieldRef) input);
        }
        else if (input instanceof LiteralOperand) {
            output = identityLiteral((LiteralOperand) input);
        }
        return output;
    }

    protected ColumnExpr identityConstant(ColumnField input) throws Exception {
        ColumnField output = input;
        return output;
    }

    /**
     * A new FunctionExpr is always built, even when every argument comes back unchanged, so
     * applyRewrite returns true for any tree that reaches a function. mode is saved and restored
     * so that only the arguments are rewritten under FORMULA.
     */
    protected ColumnExpr rewriteFunction(FunctionExpr input) throws Exception {
        FunctionExpr output = input;

        ExpressionList exprList = new ExpressionList();
        TraversalMode savedMode = mode;
        mode = TraversalMode.FORMULA;
        for (Expression arg : input.getArguments()) {
            Expression obj = rewriteExpression(arg);
            exprList.add(obj);
        }
        mode = savedMode;
        output = new FunctionExpr(input.getName(), input.getAlias(), exprList);
        return output;
    }

    /**
     * Both operands are always rewritten. A new pair, and then a new ComparisonOperand with the
     * same alias and operator, is made only when either side changed.
     */
    protected ColumnExpr rewriteComparison(ComparisonOperand input) throws Exception {
        ComparisonOperand output = input;
        OperandPair opPair = input.getOperands();
        OperandPair newOpPair = opPair;
        Expression leftOperand = opPair.getLeft();
        Expression rightOperand = opPair.getRight();
        Expression newLeftOperand = rewriteExpression(leftOperand);
        Expression newRightOperand = rewriteExpression(rightOperand);
        if (newLeftOperand != leftOperand || newRightOperand != rightOperand) {
            newOpPair = new OperandPair(opPair.getOperator(), newLeftOperand, newRightOperand);
        }
        if (newOpPair != opPair) {
            output = new ComparisonOperand(input.getAlias(), newOpPair);
        }
        return output;
    }

    protected ColumnExpr identityLiteral(LiteralOperand input) throws Exception {
        LiteralOperand output = input;
        return output;
    }

    protected ColumnExpr identityFieldRef(FieldRef input) throws Exception {
        FieldRef output = input;
        return output;
    }

    /**
     * Three criteria kinds are rebuilt when a child changes, each keeping its operator, and
     * ComparisonExpr also keeps its qualifier and escape; any other Criteria comes back as it is.
     */
    protected Criteria rewriteCriteria(Criteria input) throws Exception {
        Criteria output = input;
        if (input instanceof CompoundCriteria)
        {
            CompoundCriteria compoundCrit = (CompoundCriteria) input;
            Expression leftExpr = compoundCrit.getLeft();
            Expression newLeftExpr = rewriteExpression(leftExpr);
            Expression rightExpr = compoundCrit.getRight();
            Expression newRightExpr = rewriteExpression(rightExpr);
            if (newLeftExpr != leftExpr || newRightExpr != rightExpr) {
                output = new CompoundCriteria(newLeftExpr, compoundCrit.getOperator(), newRightExpr);
            }
        }
        else if (input instanceof ComparisonExpr)
        {
            ComparisonExpr compareExpr = (ComparisonExpr) input;
            Expression leftExpr = compareExpr.getLeft();
            Expression newLeftExpr = rewriteExpression(leftExpr);
            Expression rightExpr = compareExpr.getRight();
            Expression newRightExpr = rewriteExpression(rightExpr);
            if (newLeftExpr != leftExpr || newRightExpr != rightExpr) {
                output = new ComparisonExpr(newLeftExpr, compareExpr.getOperator(), 
                    compareExpr.getQualifier(), newRightExpr, compareExpr.getEscape());
            }
        }
        else if (input instanceof NotCriteria)
        {
            NotCriteria notCrit = (NotCriteria) input;
            Expression leftExpr = rewriteExpression(notCrit.getOperand());
            if (leftExpr != notCrit.getOperand()) {
                output = new NotCriteria(leftExpr);
            }
        }
        return output;
    }
}
