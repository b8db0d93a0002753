package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition;
import com.ibm.es.nuvo.util.decimal.DecimalCondition;
import com.ibm.es.nuvo.util.decimal.DecimalTermPositions;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;

/**
 * A Span query of numeric term.
 * @see DecimalCondition
 *
 */
public class SpanNumericQuery extends SpanTermQuery {
    /**
     * Filter applied to the decimal values of the term's occurrences.
     */
    private DecimalCondition condition;
    private static final long serialVersionUID = 1L;
    private static final String copyright = "Acme Confidential OCO Source Materials " +
        	"\u00A9 Copyright Acme Ltd. 2006, 2012.   " +
        	"US Government Users Restricted Rights - Use, duplication or disclosure " +
        	"restricted by GSA ADP Schedule Contract with Acme Ltd.";
    
    /**
     * Construct a Span query which is equivalent to range or interval query over numerical terms.
     * @param spanTermDefinition The constructed query is of the form 
     * of the given field of span term definition. 
     *  @see com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition#getFieldName()
     *  @see com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition#getTermText()
     * @param cond The condition used to filter terms of the field 
     * of the given span term definition. 
     * @see DecimalCondition
     */
    public SpanNumericQuery(SpanTermDefinition spanTermDefinition, DecimalCondition cond) {
        super(new Term(spanTermDefinition.getFieldName(), spanTermDefinition.getTermText()));
        condition = cond;
    }

    /**
     * Construct a Span query which is equivalent to range or interval query over 
     * numeric attributes embedded into one field (single value field). The name of 
     * the field is<code>"_numvals"</code>. Normally, a client application should 
     * manage field and term names, however, the application doesn't need to care 
     * about the field name in this case, therefore, only a attribute name is 
     * enough for construction of the query.
     * @param attributeName The term used form the query is of the given attribute. 
     * E.g., you can use <code>"Pr"</code> for the price attribute.
     * @param cond The condition used to filter terms of the field 
     * of the given span term definition. 
     * @see DecimalCondition
     */
    public SpanNumericQuery(String attributeName, DecimalCondition cond) {
        // The field is fixed to "_numvals" and the attribute name is the term text.
        super(new Term("_numvals", attributeName));
        condition = cond;
    }
    
    public boolean equals(Object o) {
        if (o instanceof SpanNumericQuery) {
            SpanNumericQuery q = (SpanNumericQuery) o;
            // The condition is part of equality: one term with different ranges gives different
            // queries.
            return this.term.equals(q.term) && this.condition.equals(q.condition);
        }
        return false;           
    }
    
    public DecimalCondition getDecimalCondition() {
        return this.condition;
    }

    /**
     * @see org.apache.lucene.search.spans.SpanQuery#getSpans(org.apache.lucene.index.IndexReader)
     */
    public Spans getSpans(IndexReader reader) throws IOException {
        DecimalTermPositions termPos = new DecimalTermPositions(reader, getTerm(), condition);
        return new SNQSpans(termPos);
    }
    
    /**
     * One-token spans over the positions that DecimalTermPositions yields; start and end are both
     * the token position.
     */
    private class SNQSpans extends Spans {
        private DecimalTermPositions decimalPositions;
        /**
         * freq is the number of positions in the current document and count how many have been
         * used; both start at 0, so the first next moves to a document.
         */
        private int freq;
        private int count;
        private int pos;
        
        public SNQSpans(DecimalTermPositions termPos) {
            this.decimalPositions = termPos;        
        }
        
        public int doc() { return decimalPositions.doc(); }

        public int end() { return pos; }

        public boolean next() throws IOException {
            // Once every position of the current document is used, move to the next document and
            // reset the counters.
            if (count >= freq) {
                if (!decimalPositions.next())
                    return false;
                count = 0;
                freq = decimalPositions.freq();
            }
            count++;
            pos = decimalPositions.nextPosition();
            return true;
        }

        public boolean skipTo(int target) throws IOException {
            if (decimalPositions.skipTo(target)) {
                freq = decimalPositions.freq();
                // skipTo reads the first position at once, so count starts at 1 to stay in step
                // with next.
                pos = decimalPositions.nextPosition();
                count = 1;
                return true;
            }
            return false;
        }

        public int start() { return pos; }

        /**
         * These spans never have payloads.
         */
        public Collection<byte[]> getPayload() throws IOException {
            return null;
        }

        public boolean isPayloadAvailable() {
            return false;
        }
    }
}
