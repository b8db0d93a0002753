package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;

import java.util.ArrayList;

/**
 * A condition on the rows of a scan, as a tree of operations: a value, a column of a scan, a
 * comparison, IS NULL, NOT, AND and OR. The operation codes are those of HSQLDB.
 */
public class Expression
{
    public static final int VALUE = 1;
    public static final int COLUMN = 2;
    public static final int EQUAL = 40;
    public static final int GREATER_EQUAL = 41;
    /**
     * Evaluates exactly as GREATER_EQUAL, and like it is not taken as an upper bound by the
     * filter.
     */
    public static final int GREATER_EQUAL_PRE = 42;
    public static final int GREATER = 43;
    public static final int SMALLER = 44;
    public static final int SMALLER_EQUAL = 45;
    public static final int NOT_EQUAL = 46;
    public static final int IS_NULL = 47;
    public static final int NOT = 48;
    public static final int AND = 49;
    public static final int OR = 50;

    /** Accepts the conditions that bound a scan from above. */
    public static final Filter endConditionFilter = new Filter();

    public final int opType;
    public final Expression[] operands;
    /** The value of a VALUE. */
    Object value;
    /** The scan and position of a COLUMN. */
    BaseNode node;
    int columnIndex;

    /**
     * Operands are kept as given. Comparisons, AND and OR read operands 0 and 1, NOT and IS_NULL
     * read operand 0, VALUE and COLUMN read none; fewer operands fail on evaluation.
     */
    public Expression(int opType, Expression... operands) {
        this.opType = opType;
        this.operands = operands;
    }

    /** A constant. */
    public static Expression valueOf(Object value) {
        Expression e = new Expression(VALUE);
        e.value = value;
        return e;
    }

    /** A column of a scan. */
    public static Expression column(BaseNode node, int columnIndex) {
        Expression e = new Expression(COLUMN);
        e.node = node;
        e.columnIndex = columnIndex;
        return e;
    }

    public int getKind() {
        return opType;
    }

    /** The column the condition is on: the first column among its operands, or null. */
    public Expression getColumn() {
        // Depth first, left operand before right; null operands are skipped.
        if (opType == COLUMN) {
            return this;
        }
        for (Expression e : operands) {
            Expression c = e == null ? null : e.getColumn();
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    public int getColumnId() {
        return columnIndex;
    }

    /** This condition if its column belongs to the given scan, null otherwise. */
    public Expression resolveFor(BaseNode scan) {
        Expression c = getColumn();
        // The scan is compared by identity, so an equal but distinct scan does not match.
        return c != null && c.node == scan ? this : null;
    }

    /** The value of the expression for the scans' current rows. */
    public Object getValue(Connection2 session) {
        switch (opType) {
            case VALUE:
                return value;
            case COLUMN:
                // A scan with no current row reads every column as null, which makes comparisons
                // on it false.
                return node.currentRow == null ? null : node.currentRow[columnIndex];
            default:
                return Boolean.valueOf(isTrue(session));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean isTrue(Connection2 session) {
        switch (opType) {
            case NOT:
                // NOT goes through three-valued truth, so NOT of a comparison with a null side is
                // false, not true.
                return Boolean.FALSE.equals(operands[0].truth(session));
            case AND:
                // Short-circuits: the right operand is not evaluated when the left decides.
                return operands[0].isTrue(session) && operands[1].isTrue(session);
            case OR:
                return operands[0].isTrue(session) || operands[1].isTrue(session);
            case IS_NULL:
                return operands[0].getValue(session) == null;
            case VALUE:
            case COLUMN:
                // Only Boolean.TRUE counts; any other value, null included, is false.
                return Boolean.TRUE.equals(getValue(session));
            default:
                break;
        }
        Object a = operands[0].getValue(session);
        Object b = operands[1].getValue(session);
        // A null on either side makes every comparison false, NOT_EQUAL included.
        if (a == null || b == null) {
            return false;
        }
        // Both values must be mutually comparable; an Integer compared with a Long throws
        // ClassCastException.
        int c = ((Comparable) a).compareTo(b);
        switch (opType) {
            case EQUAL:
                return c == 0;
            case GREATER_EQUAL:
            case GREATER_EQUAL_PRE:
                return c >= 0;
            case GREATER:
                return c > 0;
            case SMALLER:
                return c < 0;
            case SMALLER_EQUAL:
                return c <= 0;
            case NOT_EQUAL:
                return c != 0;
            default:
                return false;
        }
    }

    /** The truth of the condition for the scans' current rows: TRUE, FALSE, or null if unknown. */
    private Boolean truth(Connection2 session) {
        switch (opType) {
            case NOT: {
                Boolean t = operands[0].truth(session);
                return t == null ? null : Boolean.valueOf(!t.booleanValue());
            }
            case AND:
            case OR: {
                Boolean a = operands[0].truth(session);
                Boolean b = operands[1].truth(session);
                // TRUE decides an OR and FALSE decides an AND. AND of FALSE and unknown is FALSE;
                // AND of TRUE and unknown is unknown.
                Boolean decisive = Boolean.valueOf(opType == OR);
                if (decisive.equals(a) || decisive.equals(b)) {
                    return decisive;
                }
                return a == null || b == null ? null : Boolean.valueOf(!decisive.booleanValue());
            }
            case IS_NULL:
                // IS_NULL is never unknown.
                return Boolean.valueOf(isTrue(session));
            case VALUE:
            case COLUMN: {
                Object v = getValue(session);
                // A null value is unknown; a non-Boolean value is FALSE.
                return v == null ? null : Boolean.valueOf(Boolean.TRUE.equals(v));
            }
            default:
                // A comparison with a null side is unknown; otherwise isTrue reads both operands
                // again.
                return operands[0].getValue(session) == null || operands[1].getValue(session) == null
                        ? null : Boolean.valueOf(isTrue(session));
        }
    }

    /**
     * The condition as a query the adapter can send to the service: null, as the engine tests
     * its conditions on the rows itself.
     */
    public Query toQuery(Connection2 session, ScanNode scan) {
        return null;
    }

    /** The condition as a query the adapter can send to the service; see {@link #toQuery(Connection2, ScanNode)}. */
    public Query toQuery(Connection2 session, ScanNode scan, Query outer) {
        // The outer query is not used; the result is always null.
        return toQuery(session, scan);
    }

    /** The condition as text, for traces. */
    public String describe(Connection2 session, int depth) {
        switch (opType) {
            case VALUE:
                return String.valueOf(value);
            case COLUMN:
                return node.columnName(session, columnIndex);
            default:
                // For example, an EQUAL of a column and 5 reads as OP40(column name, 5).
                StringBuilder text = new StringBuilder("OP").append(opType).append('(');
                for (int i = 0; i < operands.length; i++) {
                    text.append(i == 0 ? "" : ", ").append(operands[i].describe(session, depth));
                }
                return text.append(')').toString();
        }
    }

    /** Makes the columns of the condition columns of the given scan. */
    public Expression rebind(BaseNode scan, Expression[] conditions) {
        if (opType == COLUMN) {
            // The tree is changed in place and the same object is returned, so every holder of it
            // sees the new scan.
            node = scan;
        }
        for (Expression e : operands) {
            if (e != null) {
                e.rebind(scan, conditions);
            }
        }
        return this;
    }

    /**
     * Adds the joins the condition makes between the given scan and others: none, as its
     * columns join no tables.
     */
    public void collectDependencies(Connection2 session, ArrayList<JoinPair> pairs, BaseNode scan) {
        // Only recurses; no level adds a pair, so the list is left unchanged.
        for (Expression e : operands) {
            if (e != null) {
                e.collectDependencies(session, pairs, scan);
            }
        }
    }

    /** A test of conditions. */
    public static final class Filter
    {
        /** True if the condition, or one it ANDs, bounds its column from above. */
        public boolean accepts(Expression e) {
            if (e == null) {
                return false;
            }
            // Only SMALLER and SMALLER_EQUAL bound from above; an OR is never accepted.
            if (e.opType == SMALLER || e.opType == SMALLER_EQUAL) {
                return true;
            }
            // An AND is accepted when either side bounds its column.
            return e.opType == AND && (accepts(e.operands[0]) || accepts(e.operands[1]));
        }
    }
}
