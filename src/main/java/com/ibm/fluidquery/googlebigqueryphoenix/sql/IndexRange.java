/*
 * Collects the conditions used to scan a table through an index: per-index-column start and
 * alternate conditions, an end condition, and a residual otherCondition. init sizes the per-column
 * arrays to the index's column count and seeds them from the first predicates. addCondition then
 * ANDs every later condition into otherCondition and, when the condition fits the current or next
 * index column, replaces or extends the per-column entries. flipDirection swaps start and
 * alternate entries, buildFilter turns the start and other conditions into one Query, and rebind
 * and collectDependencies walk the stored expressions. Until init runs, index is null and
 * addCondition only accumulates otherCondition.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.ArrayList;

import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;

public class IndexRange
{
    /**
     * Conjunction of every condition passed to addCondition, plus any start entry displaced by a
     * replacement; buildFilter turns it into the residual filter, and the copy constructor carries
     * it over.
     */
    public Expression      otherCondition;
    /** Conditions a row must also meet, tested after otherCondition; null when there are none. */
    Expression[]  extraConditions;
    /**
     * Set only by init; buildFilter ignores the start conditions until it is true.
     */
    boolean      initialized;
    /**
     * Set once the accumulated otherCondition passes Expression.endConditionFilter and never reset
     * in this class.
     */
    boolean      hasEndCondition;
    final BaseNode   table;
    final boolean    descending;
    com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index   index;
    int          conditionCount; // no. of conditions added
    Expression   endCondition;
    /**
     * Op code of the latest start entry; addStartCondition and addIndexedCondition extend to the
     * next column only while it is 40 or 47, and addIndexedCondition stores 48.
     */
    int          startOp;
    /**
     * Op code of the latest end entry; init and addStartCondition store 74, and addCondition
     * records a 44/45 condition as the end bound only while it is 74.
     */
    int          endOp;
    /**
     * Per-column arrays indexed by position in index.getColumnIds(); init sizes them to the
     * index's column count.
     */
    int[]        startOps;
    int[]        altOps;
    /**
     * init may replace startConditions with the caller's firstPred array itself, so its length can
     * differ from altConditions.
     */
    Expression[] startConditions;
    Expression[] altConditions;
    boolean      flipped;
    Expression    trailingCondition;
    /**
     * Latest ConjunctionExpression with isLast set that was passed to addCondition; only rebind
     * reads it here.
     */
    Expression     lastCondition;

    IndexRange (BaseNode joinedTable, boolean isDescending)
    {
        table      = joinedTable;
        descending = isDescending;
    }

    /**
     * Copies only the table, direction and otherCondition; index and the per-column arrays stay
     * empty, so the copy behaves as uninitialized until init is called on it.
     */
    IndexRange (IndexRange r)
    {
            table          = r.table;
            descending     = r.descending;
            otherCondition = r.otherCondition;
    }

    boolean hasStartConditions ()
    {
            return conditionCount > 0;
    }

    boolean isInitialized ()
    {
            return initialized;
    }

    /**
     * Every non-null c is first ANDed into otherCondition. The method then tries to use c as an
     * index condition. A kind 41–43 condition either replaces the last start entry (when startOp
     * is 48 and c is on that column) or goes to addStartCondition for the next column. A kind
     * 44/45 condition goes to addIndexedCondition unless startOp is 41–43 or 48; in that case it
     * may become the last column's end bound.
     */
    void addCondition (Expression c)
    {
        // A null condition leaves otherCondition and hasEndCondition unchanged.
        if (c == null) return;

        if (c instanceof ConjunctionExpression
        &&  ((ConjunctionExpression)c).isLast)
        {
            lastCondition = c;
        }

        otherCondition = ConjunctionExpression.and (otherCondition, c);

        if (Expression.endConditionFilter.accepts (otherCondition))
        {
            hasEndCondition = true;
        }

        // Before init stores an index and at least one start condition, the condition lives only
        // in otherCondition.
        if (index == null || index.getColumnCount () == 0) return;
        if (conditionCount == 0) return;
        // A condition that does not resolve against this range's table cannot bound its index.
        if (c.resolveFor (table) == null) return;

        int       indexColId  = c.getColumn ().getColumnId ();
        int[]     columnIds   = index.getColumnIds ();

        switch (c.getKind ())
        {
            case 41:
            case 42:
            case 43:
                // When the last start entry has op 48, a 41–43 condition on that same column takes
                // its place. The displaced entry is ANDed into otherCondition so it still filters
                // rows. A 41–43 condition on any other column gets no index use.
                if (startOp == 48)
                {
                        if (columnIds[conditionCount - 1] == indexColId)
                        { // replace old indexed value
                            otherCondition = ConjunctionExpression.and (otherCondition, startConditions[conditionCount - 1]);
                            startConditions[conditionCount - 1] = c;
                            startOp         = c.opType;
                            startOps [conditionCount - 1] = c.opType;
                            // For a kind-42 condition on the first column, its third operand is
                            // also ANDed into that column's alternate entry, matching what init
                            // stores for kind 42.
                            if (c.getKind () == 42 && conditionCount == 1)
                            {
                                altConditions[conditionCount - 1] =
                                        ConjunctionExpression.and (altConditions[conditionCount - 1],
                                                                        c.operands[2]);
                            }
                        }
                        break;
                }

                addStartCondition (c);
                break;

            case 44:
            case 45:
                // A 44/45 condition starts a new indexed column only when startOp is none of 41–43
                // or 48; for those ops, control falls through to the end-bound check below.
                switch (startOp)
                {
                    case 43:
                    case 41:
                    case 42:
                    case 48:
                            break;

                        default:
                            addIndexedCondition (c);
                            return;
                }

            // Only a last column whose end op is still 74 and whose id matches c takes c as its
            // end bound. For example, after addStartCondition fills column id 7, a 44 condition on
            // column 7 becomes altConditions[last] and is ANDed into endCondition.
            if (endOp != 74 || columnIds[conditionCount - 1] != indexColId)
            {
                break;
            }

            altConditions[conditionCount - 1] = c;
            endCondition     = ConjunctionExpression.and (endCondition,    c);
            endOp          = c.opType;
            altOps [conditionCount - 1] = c.opType;
            break;
        }
    }

    /**
     * Appends condition as the start entry of the next index column, but only when startOp is 40
     * or 47, a column remains, and condition is on exactly that column. endOp is reset to 74 so a
     * later 44/45 condition on the same column can supply the end. addCondition ignores the
     * returned flag, so a rejected condition stays only in otherCondition.
     */
    private boolean addStartCondition (Expression condition)
    {
        if ((startOp == 40 || startOp == 47)
                &&  conditionCount < index.getColumnCount ()
                && index.getColumnIds ()[conditionCount] == condition.getColumn ().getColumnId ())
        {
            startConditions[conditionCount] = condition;
            startOps [conditionCount] = startOp = condition.opType;
            altOps  [conditionCount] = endOp  = 74;
            conditionCount++;
            return true;
        }
        return false;
    }

    /**
     * Counterpart of addStartCondition for 44/45 conditions. The start slot gets a column-only
     * expression, while the condition itself goes to the alternate slot and endCondition. startOp
     * becomes 48, so addStartCondition stops extending and a later 41–43 condition on that column
     * replaces the entry instead.
     */
    private boolean addIndexedCondition (Expression condition)
    {
        if ((startOp == 40 || startOp == 47)
                &&  conditionCount < index.getColumnCount ()
                && index.getColumnIds ()[conditionCount] == condition.getColumn ().getColumnId ())
        {
            ConjunctionExpression col = ConjunctionExpression.fromColumn (condition.getColumn ());
            startConditions[conditionCount] = col;
            altConditions[conditionCount] = condition;
            endCondition = ConjunctionExpression.and (endCondition, condition);
            startOps [conditionCount] = startOp    = 48;
            altOps  [conditionCount] = endOp = condition.opType;
            conditionCount++;
            return true;
        }
        return false;
    }

    /**
     * Sizes the per-column arrays for indx and seeds them according to the op of firstPred[0], so
     * firstPred must have at least one entry. The first maxConditions predicates count as filled
     * columns. A first op outside 40–45, 47 and 48 raises error 201.
     */
    public void init(Expression[] firstPred, com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index indx,
                     int maxConditions)
    {
        int size = indx.getColumnCount ();

        index   = indx;
        startConditions = new Expression[size];
        altConditions = new Expression[size];
        startOps = new int[size];
        altOps  = new int[size];

        // For ops 40/47 the loop below rewrites startOps[0] for each entry, so startOp ends as the
        // op of entry maxConditions-1 and endOp copies it.
        startOp = startOps[0] = firstPred[0].opType;

        switch (startOp)
        {
            case 40:
            case 47:
                // startConditions becomes firstPred itself. Each of the first maxConditions
                // predicates is also copied to altConditions and ANDed into endCondition.
                startConditions = firstPred;

                for (int i = 0; i < maxConditions; ++i)
                {
                    Expression condition = firstPred[i];
                    altConditions[i] = condition;
                    endCondition   = ConjunctionExpression.and (endCondition, condition);
                    startOp        = startOps[0] = condition.opType;
                }
                endOp = startOp;
                break;

            case 41:
            case 42:
            case 43:
                startConditions = firstPred;
                // For a kind-42 predicate, its third operand serves as both the first alternate
                // condition and the end condition.
                if (firstPred[0].getKind () == 42)
                    altConditions[0] = endCondition = firstPred[0].operands[2];
                endOp          = altOps [0] = 74;
                break;

            case 44:
            case 45:
            {
                // The start entry is built by wrapping the predicate's column in ops 47 then 48
                // and pairing that with the predicate under op 49; the predicate itself becomes
                // the alternate and end condition.
                Expression start = firstPred[0].getColumn ();
                Expression      key = new ConjunctionExpression (47, start);
                Expression iRpt = new ConjunctionExpression (48, key);

                startConditions[0] = new ConjunctionExpression (49, iRpt, firstPred[0]);
                altConditions[0] = endCondition = firstPred[0];

                // endOp must take startOp before startOp is overwritten with 48, so the end keeps
                // the predicate's own op.
                altOps  [0] = endOp        = startOp;
                startOp         = startOps[0] = 48;
                break;
            }
            case 48:
                startConditions = firstPred;
                altOps [0] =  endOp    = 74;
                break;

            default:
                com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory.raise (
                        201,
                        "RangeVariable");
        }

        // Each non-raising branch sets conditionCount to maxConditions, which addCondition and
        // flipDirection treat as the number of filled columns.
        conditionCount = maxConditions;
        initialized    = true;
    }

    /**
     * For ranges whose startOp is not 40 or 47, swaps each start entry with its alternate over the
     * first conditionCount columns and rebuilds endCondition as the AND of the former start
     * entries; startOp then takes endOp. Other ranges only get the flipped flag.
     */
    public void flipDirection()
    {
        if (startOp != 40 && startOp != 47)
        {
            endCondition = null;
            for (int i = 0; i < conditionCount; i++)
            {
                Expression temp = startConditions[i];

                startConditions[i] = altConditions[i];
                altConditions[i]   = temp;

                endCondition = ConjunctionExpression.and (endCondition, temp);
            }

            startOp = endOp;
        }

        flipped = true;
    }

    /**
     * Returns the conjunction of a filter from the first start entry and a filter from
     * otherCondition. The start filter is used when startOp is 40, or when there is exactly one
     * start entry and isStartOp accepts startOp. otherCondition is skipped when it is the same
     * object as the first start entry. Both conversions cast table to ScanNode.
     */
    com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query buildFilter(Connection2 cx)
    {
        Query filter0 = null;

        if (initialized && startConditions != null)
        {
            if (startOp == 40)
                filter0 = startConditions[0].toQuery(cx, (ScanNode) table, null);
            else if (startConditions.length == 1)
            {
                if (isStartOp())
                {
                    filter0 = startConditions[0].toQuery(cx, (ScanNode) table, null);
                }
            }
        }

        Query filter1 = null;
        final Expression otherCondition2 = otherCondition;
        if (otherCondition2 != null)
        {
            if (null == startConditions || startConditions[0] != otherCondition2)
                filter1 = otherCondition2.toQuery(cx, (ScanNode) table, null);
        }
        return Query.conjoin(filter0, filter1);
    }

    /**
     * True for ops 40 through 45; false for every other op, including 47 and 48.
     */
    boolean isStartOp()
    {
        switch (startOp)
        {
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                return true;
            case 40:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds lines for the index name, the first conditionCount start entries, the end condition
     * and the other condition; depth indents every line after the first. index must already be set
     * by init, since its name is read unconditionally.
     */
    String describe (Connection2 cx, int depth)
    {
        StringBuffer b = new StringBuffer ();
        StringBuffer s = new StringBuffer (depth);

        for (int i = 0; i < depth; i++) s.append (' ');

        // general info
        b.append ("index=").append (index.getIdentifier ().name).append ("\n");

        if (hasStartConditions ())
        {
            // index conditions
                if (conditionCount > 0)
                {
                        b.append (s).append ("start conditions=[");
                        for (int i = 0; i < conditionCount; i++)
                        {
                            // Null slots are skipped, and the entries are concatenated without
                            // separators.
                            if (startConditions != null && startConditions[i] != null)
                                   b.append (startConditions[i].describe (cx, depth));
                        }
                        b.append ("]\n");
                    
                }
                if (endCondition != null)
                {
                    String s2        = endCondition.describe (cx, depth);
                    b.append (s).append ("end condition=[").append (s2).append ("]\n");
                }
        }

        if (otherCondition != null)
        {
            String s2 = otherCondition.describe (cx, depth);
            b.append (s).append ("other condition=[").append (s2).append ("]\n");
        }

        return b.toString ();
    }

    /**
     * Rebinds the full length of both per-column arrays rather than only conditionCount entries.
     * Because init may have stored firstPred itself, the caller's array is rewritten too.
     */
    public void rebind(BaseNode node, Expression[] conditions)
    {
        // Rebind each of our conditions against the given node.

        if (startConditions != null)
        {
            for(int i = 0; i < startConditions.length; i++)
            {
                if (startConditions[i] != null)
                {
                    startConditions[i] = startConditions[i].rebind(node, conditions);
                }
            }
        }

        if (altConditions != null)
        {
            for(int i = 0; i < altConditions.length; i++)
            {
                if (altConditions[i] != null)
                {
                    altConditions[i] = altConditions[i].rebind(node, conditions);
                }
            }
        }

        // rebind the remaining conditions

        if (endCondition != null)
        {
            endCondition = endCondition.rebind(node, conditions);
        }

        if (trailingCondition != null)
        {
            trailingCondition = trailingCondition.rebind(node, conditions);
        }

        if (otherCondition != null)
        {
            otherCondition = otherCondition.rebind(node, conditions);
        }

        if (lastCondition != null)
        {
            lastCondition = lastCondition.rebind(node, conditions);
        }
    }

    /**
     * Only otherCondition and endCondition are visited; the start and alternate entries are not.
     */
    public void collectDependencies(Connection2 cx, ArrayList<JoinPair > pairs, BaseNode node)
    {
        if (null != otherCondition)
            otherCondition.collectDependencies(cx, pairs, node);
        if (null != endCondition)
            endCondition.collectDependencies(cx, pairs, node);
    }
}
