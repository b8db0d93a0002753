package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * A condition made of others: NOT, IS NULL, AND and OR.
 */
public class ConjunctionExpression extends Expression
{
    /** Set on the conjunction that ends a chain of conditions. */
    public boolean isLast;

    public ConjunctionExpression(int opType, Expression operand) {
        super(opType, operand);
    }

    public ConjunctionExpression(int opType, Expression left, Expression right) {
        super(opType, left, right);
    }

    /** The AND of two conditions; either may be null. */
    public static Expression and(Expression a, Expression b) {
        // A null side stands for no condition, so the other side is returned unchanged; when both
        // are null the result is null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new ConjunctionExpression(AND, a, b);
    }

    /** The test that the column is not null. */
    public static ConjunctionExpression fromColumn(Expression column) {
        // Wraps IS NULL in NOT, so a row whose column is null fails the test.
        return new ConjunctionExpression(NOT, new ConjunctionExpression(IS_NULL, column));
    }
}
