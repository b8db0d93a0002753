/*
 * Walks the documents containing one term and stops only at those where at least one position's
 * payload satisfies the given DecimalCondition once it is decoded into a Decimal. next and skipTo
 * advance the underlying TermPositions, then checkValues keeps moving until a document qualifies
 * and records its number in docId. A document's positions are read in order. The first passing
 * position triggers findAllValues, a hook that is empty here and lets subclasses collect the rest
 * of that document's positions.
 */
package com.ibm.es.nuvo.util.decimal;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;

public class DecimalTermDocs {

    private static final String COPYRIGHT =
            "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Inc. 2006, 2012. " +
            "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA " +
            "ADP Schedule Contract with Examplesoft Inc.";


    protected DecimalCondition condition;
    protected TermPositions termPos;
    protected int docId;
    /**
     * Reused buffer for payload reads. Nine bytes fits the longest NumericDecimal encoding, a
     * header byte plus eight value bytes.
     */
    protected byte[] payloadBytes;
    

    public DecimalTermDocs(IndexReader reader, Term term, DecimalCondition condition) throws IOException {
        payloadBytes = new byte[9];

        this.condition = condition;
        termPos = reader.termPositions(term);
        // -1 means no matching document yet, so doc() returns -1 before the first successful next
        // or skipTo.
        docId = -1;
    }

    public void close() throws IOException {
        termPos.close();
    }

    public int doc() {
        return docId;
    }

    public boolean next() throws IOException {
        if (termPos.next()) {
            return checkValues();
        }
        return false;
    }

    public boolean skipTo(int target) throws IOException {
        if (termPos.skipTo(target)) {
            return checkValues();
        }
        return false;
    }

    /**
     * Tests the document the cursor already sits on before advancing, so the document that skipTo
     * lands on is checked too.
     */
    private boolean checkValues() throws IOException {
        if (findValue()) {
            return true;
        }
        while (termPos.next()) {
            if (findValue()) {
                return true;
            }
        }
        return false;
    }

    private boolean findValue() throws IOException {
        int frequency = termPos.freq();
        while (frequency > 0) {
            int pos = termPos.nextPosition();
            int payloadLength = termPos.getPayloadLength();
            byte[] payload = termPos.getPayload(payloadBytes, 0);
            Decimal value = Decimal.fromByteArray(payload, payloadLength);
            if (condition.check(value)) {
                docId = termPos.doc();
                // frequency still counts the matching position. With three positions and a match
                // at the first, the hook receives 3 and two positions remain unread.
                findAllValues(value, pos, frequency);
                return true;
            }
            --frequency;
        }
        return false;
    }

    protected void findAllValues(Decimal value, int pos, int remainingPositions) throws IOException {
    }
}
