/*
 * Extends the filtering document walk so that, for each matching document, every position whose
 * payload passes the condition is collected with its decoded value. The collected lists are
 * rebuilt each time the parent finds a match. nextPosition, value and freq then iterate over these
 * lists instead of the raw term positions. main is a command-line check that builds a condition
 * from an operator and prints each matching document's positions and values.
 */
package com.ibm.es.nuvo.util.decimal;

import com.ibm.es.nuvo.search.SearcherFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class DecimalTermPositions extends DecimalTermDocs {

    private ArrayList<Decimal> values;
    private ArrayList<Integer> positions;
    private int posCursor;


    public DecimalTermPositions(IndexReader reader, Term term, DecimalCondition condition) throws IOException {
        super(reader, term, condition);
        values = new ArrayList<Decimal>();
        positions = new ArrayList<Integer>();
        posCursor = 0;
    }

    @Override
    protected void findAllValues(Decimal value, int pos, int remainingPositions) throws IOException {
        // Set to -1 so the first nextPosition call lands on index 0. The lists are cleared because
        // they still hold the previous document's matches.
        this.posCursor = -1;
        values.clear();
        positions.clear();
        values.add(value);
        positions.add(Integer.valueOf(pos));
        findRemainingValues(remainingPositions);
    }

    /**
     * Reads the positions left after the first match. The loop stops at 1 because the count passed
     * in still includes that match, so a count of 3 reads two more positions.
     */
    void findRemainingValues(int frequency) throws IOException {
        while (frequency > 1) {
            int pos = termPos.nextPosition();
            int payloadLength = termPos.getPayloadLength();
            byte[] payload = termPos.getPayload(payloadBytes, 0);
            Decimal value = Decimal.fromByteArray(payload, payloadLength);
            if (condition.check(value)) {
                this.values.add(value);
                this.positions.add(Integer.valueOf(pos));
            }
            --frequency;
        }
    }

    /**
     * Must be called before value, which reads the entry at the same cursor.
     */
    public int nextPosition() {
        ++this.posCursor;
        return this.positions.get(this.posCursor);
    }

    public Decimal value() {
        return this.values.get(this.posCursor);
    }

    /**
     * Counts only positions that passed the condition, which can be fewer than the term's raw
     * frequency in the document.
     */
    public int freq() {
        return this.values.size();
    }


    /**
     * Command-line check: args are index directory, field, term text, operator and value, parsed
     * with precision 15. An unrecognised operator leaves the condition null.
     */
    public static void main(String[] args) throws CorruptIndexException, IOException {
        String indexDir = args[0];
        String field = args[1];
        String name = args[2];
        String op = args[3];
        String value = args[4];

        IndexReader reader = IndexReader.open(SearcherFactory.createDirectory(new File(indexDir)));
        Term term = new Term(field, name);
        // the index holds NumericDecimal values (as XMLPathToMarkup builds them)
        Decimal dec = value.matches("-?\\d+") ? new NumericDecimal(Long.parseLong(value)) : new NumericDecimal(Double.parseDouble(value), 15);
        DecimalCondition check = null;
        if (op.equals("=")) {
            check = new DecimalEquals(dec);
        } else if (op.equals("!=")) {
            check = new DecimalNotEquals(dec);
        } else if (op.equals(">")) {
            check = new DecimalLower(dec, false);
        } else if (op.equals(">=")) {
            check = new DecimalLower(dec, true);
        } else if (op.equals("<")) {
            // DecimalUpper with false requires the bound to compare strictly greater, so "<" keeps
            // values below dec.
            check = new DecimalUpper(dec, false);
        } else if (op.equals("<=")) {
            check = new DecimalUpper(dec, true);
        }

        DecimalTermPositions termPos = new DecimalTermPositions(reader, term, check);
        while (termPos.next()) {
            System.out.println("doc " + termPos.doc() + "[freq = " + termPos.freq() + "]: ");
            // Calls nextPosition before value on each pass, so both read the same collected entry.
            for (int i = 0; i < termPos.freq(); ++i) {
                System.out.println(termPos.nextPosition() + ":" + termPos.value() + " ");
            }
        }
    }
}
