package com.ibm.es.nuvo.ilel.markup;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;

/**
 * A query parser that parses a query for a particular
 * field. E.g. may be used to parse text in a particular
 * language. 
 */
public interface TextQueryParser {
    /**
     * A factory associated with the TextQueryParser interface.
     */
    public interface TextQueryParserFactory {
        /**
         * Returns an instance of {@link TextQueryParser}.
         */
        public TextQueryParser instance();
    }

    /**
     * Parse a query for a particular field.
     * 
     * @param t a textual representation of a query
     * @param field the name of the field in which
     *   the query should be executed
     * @return a Lucene {@link Query}
     * 
     * @throws ParseException on error
     */
    public Query parse(String t, String field) throws ParseException;

}
