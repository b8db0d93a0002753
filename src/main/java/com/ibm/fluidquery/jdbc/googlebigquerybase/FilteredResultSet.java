package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import java.sql.SQLException;

/**
 * Result set that skips the rows of its delegate that do not match the filter values.
 */
public final class FilteredResultSet extends DelegatingResultSet {

    /**
     * The keyword is left unexpanded so that version control can fill it in.
     */
    private static String footprint = "$Revision$";

    ParameterSet rowSet;
    /**
     * Set nowhere in this class.
     */
    boolean filterApplied = false;


    /**
     * Set the predicate for filtering rows.
     */
    public void setRowSet(ParameterSet ps) {
        // A null set here makes allColumnsMatch throw NullPointerException on the first fetch.
        // Callers must set it before fetching.
        rowSet = ps;
    }

    /**
     * Advance to the next row that matches the filter.
     */
    @Override
    public boolean fetchAtPosition(int row) throws SQLException {

        // The row argument is ignored. Each call moves the delegate forward from where it stands
        // and skips rows that don't match, so only forward, one-step positioning is supported.
        while (delegate.next()) {
            // The side effect is the delegate's cursor: when this returns true, the delegate is
            // left on the matching row.
            if (allColumnsMatch()) { //NB. uses side-effect
                //. Stop when first match is found
                return true;
            }
        }
        // The delegate is exhausted. It stays past its last row, so later calls also return false.
        return false;
    }

    /**
     * A row matches only if every non-null filter value matches its column. An empty filter set
     * matches every row.
     */
    private boolean allColumnsMatch() throws SQLException {

        boolean match = true;

        // The loop stops at the first failed column, so the columns after it are never read.
        for (int i = 0; i < rowSet.size() && match; i++) {
            Object value = rowSet.getValueAt(i);
            // A null filter value puts no constraint on its column.
            if (value != null) {
                int column = rowSet.getKeyAt(i);
                boolean pattern = rowSet.getFlagAt(i);
                // The value is read in the column's own declared type, not the filter value's
                // type. matchesValue then converts it.
                int type = metadata.getColumn(column).getType();
                BaseData dd = delegate.getData(column, BaseData.toInternalType(type));

                match = matchesValue(dd, value, pattern, exceptions);
            }
        }
        return match;
    }

    /**
     * Check a data value against a filter value.
     */
    public static boolean matchesValue(BaseData dd,
                                       Object value,
                                       boolean isPattern,
                                       BaseExceptions exceptions) {


        // A null filter matches anything. A SQL NULL in the data, or no data at all, matches
        // nothing, not even a null-like filter.
        if (value == null) return true;
        if (dd == null) return false;
        if (dd.isNull()) return false;

        try {

            if (value instanceof Integer) {

                int ddi = dd.getInt(exceptions);
                return ((Integer)value).intValue() == ddi;
            }
            else if (value instanceof Short) {

                short dds = dd.getShort(exceptions);
                return ((Short)value).shortValue() == dds;
            }
            else if (value instanceof Long) {

                long ddl = dd.getLong(exceptions);
                return ((Long)value).longValue() == ddl;
            }
            else if (value instanceof Boolean) {

                boolean ddb = dd.getBoolean(exceptions);
                return ((Boolean)value).booleanValue() == ddb;
            }
            else if (value instanceof String) {

                String param  = (String)value;
                String ddstr  = dd.getString(-1, exceptions);

                // Exact comparison ignores case and the data's surrounding whitespace. The
                // parameter itself is not trimmed, so a filter with padding never matches.
                if (!isPattern) {
                    ddstr = ddstr.trim();
                }
                if (!isPattern) {
                    param = param.toUpperCase();
                    ddstr = ddstr.toUpperCase();
                }
                if (!isPattern) {
                    return (ddstr.compareTo(param) == 0);
                }
                else {
                    // This is a LIKE-style match with backtracking. pi and ii are the cursors into
                    // the pattern and the data. im is the pattern position just after the last %,
                    // or -1 if no % has been seen. pm is the data position where that % started
                    // matching. On a mismatch, the % absorbs one more data character and matching
                    // resumes from im. For "A%C" against "ABBC": the % resumes at pm=1, pm=2 and
                    // pm=3, where C finally matches. Pattern matching is case-sensitive and does
                    // not trim.
                    int pi = 0, ii = 0, pm = 0, im = -1;
                    int pl = param.length();
                    int ll = ddstr.length();
                    int MATCH_ANYTHING = '%';
                    int MATCH_ONE      = '_';
                    int MATCH_NOTHING  = '\\';

                    // The data cursor only advances, or resets to a higher pm, so the loop ends.
                    while (ii != ll) {
                        if (pi == pl) {
                            // We're at the end of the parameter, but we haven't matched
                            // the whole string.  If we can do an autoadvance, retry from there.
                            if (im != -1) {
                                // A pattern that ran out while data remains is retried with the
                                // last % absorbing one more character.
                                pi = im;
                                ++pm;
                                ii = pm;
                                continue;
                            }

                            // We still have string left, and no way to bump the parameter;
                            // this isn't a match.
                            return false;
                        }

                        // Both % and _ are compared as ints, so they only match literal
                        // characters.
                        if (param.charAt(pi) == MATCH_ANYTHING) {
                            // skip over all adjacent MATCH_ANYTHING
                            while ((pi < pl) &&
                                    (param.charAt(pi) == MATCH_ANYTHING)) {
                                ++pi;
                            }

                            // If MATCH_ANYTHING is followed by zero or more MATCH_ONE chars,
                            // skip them also, bumping the index.
                            while ((pi < pl) &&
                                    (param.charAt(pi) == MATCH_ONE) &&
                                    (ii < ll)) {
                                ++pi;
                                ++ii;
                            }

                            // another MATCH_ANYTHING follows; handle it on the next pass
                            if ((pi < pl) &&
                                    (param.charAt(pi) == MATCH_ANYTHING)) {
                                continue;
                            }

                            // At this point, either we're at the end of the parameter, or
                            // we have something besides a MATCH_ANYTHING or MATCH_ONE;
                            // either way, we want to ignore the input string up to the
                            // matching character (if any).

                            if (pi == pl) {

                                // A trailing % matches the rest of the data, whatever it holds.
                                return true;
                            }
                            else {
                                // Backtracking will come back here: the pattern resumes at im and
                                // the data at pm.
                                im = pi;
                                pm = ii;
                                continue;
                            }
                        }
                        else if (param.charAt(pi) == MATCH_ONE) {
                            ++pi;
                            ++ii;
                            continue;
                        }

                        else if (param.charAt(pi) == MATCH_NOTHING) {
                            // A backslash makes the next pattern character literal, which falls
                            // through to the comparison below. A backslash at the very end of the
                            // pattern can't match anything.
                            pi++;
                            if (pi == pl) {
                                if (im != -1) {
                                    pi = im;
                                    ++pm;
                                    ii = pm;
                                    continue;
                                }
                                return false;
                            }
                        }

                        if (param.charAt(pi) != ddstr.charAt(ii)) {
                            if (im != -1) {
                                pi = im;
                                ++pm;
                                ii = pm;
                            }
                            else {

                                return false;
                            }
                        }
                        else {

                            ++pi;
                            ++ii;
                        }
                    }

                    // trim any trailing % in the param; it may be the only
                    // unmatched characters.
                    while ((pi < pl) &&
                            (param.charAt(pi) == MATCH_ANYTHING)) {
                        ++pi;
                    }

                    return (pi == pl);
                }
            }
            else if (value instanceof String[]) {

                String[] params = (String[])value;
                // Membership test against a list of strings. It ignores case but does not trim,
                // and a null element throws, which the catch turns into false.
                String simple = dd.getString(-1, exceptions).toUpperCase();
                for (int i = 0; i < params.length; i++) {
                    if (params[i].toUpperCase().equals(simple)) return true;
                }
                return false;

            }
            else {

                // Any other type of filter value fails the assertion and matches no row.
                AssertUtil.check("Unhandled data type in client side result set filter!", false);
                return false;
            }
        }
        catch (Exception e) {
            // Any conversion or read failure counts as no match instead of ending the fetch.
            return false;
        }
    }
}
