package com.ibm.es.nuvo.ilel.markup.util;

import com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * The class can be used to render BooleanQueries in a human-readable form.
 */
public class BooleanQueryToString
{
    // Public methods

    /**
     * Build a human-readable form of the input query.
     *
     * @param query
     *            BooleanQuery
     * @return human-readable String
     */
    public static String toString(final BooleanQuery query)
    {
        return toString(0, query);
    }

    /**
     * Build a human-readable form of the input query with indent level set from input parameter.
     *
     * @param indent
     *            indent level
     * @param bq
     *            BooleanQuery
     * @return human-readable String
     */
    public static String toString(final int indent, final BooleanQuery bq)
    {
        String result = "BooleanQuery\n";
        // An empty BooleanQuery yields just the header line "BooleanQuery\n".
        BooleanClause[] clauses = bq.getClauses();
        for (int i = 0; i < clauses.length; i++)
        {
            final BooleanClause.Occur occ = clauses[i].getOccur();
            final Query query = clauses[i].getQuery();

            // Each clause line is indented two spaces deeper than its parent, and a nested
            // BooleanQuery recurses with that same deeper indent, so each nesting level adds two
            // more spaces.
            result += indentToString(indent + 2) + occurToString(occ) + " ";

            // do not recursively apply toString to the MarkupBooleanQuery
            if ((query instanceof BooleanQuery) && !(query instanceof MarkupBooleanQuery))
            {
                BooleanQuery booleanQuery = (BooleanQuery) query;
                result += toString(indent + 2, booleanQuery);
            }
            else
            {
                result += query.toString();
            }
            result += "\n";
        }
        return result;
    }

    /**
     * Returns a string of indent spaces; zero or a negative indent gives an empty string.
     */
    public static String indentToString(final int indent)
    {
        String res = "";
        for (int i = 0; i < indent; i++)
        {
            res += " ";
        }
        return res;
    }

    /**
     * Any Occur other than MUST or SHOULD is printed as "NOT", including a null occur.
     */
    public static String occurToString(final BooleanClause.Occur occur)
    {
        if (occur == BooleanClause.Occur.MUST)
        {
            return "MUST";
        }
        else if (occur == BooleanClause.Occur.SHOULD)
        {
            return "SHOULD";
        }
        else
        {
            return "NOT";
        }
    }

    private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00A9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
}
