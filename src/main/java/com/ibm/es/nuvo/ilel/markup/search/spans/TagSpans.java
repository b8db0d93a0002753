/*
 * Walks a TermPositions postings list one tag occurrence at a time, exposing the current document
 * and start position, and reading the tag's end, serial id, last descendant id and depth from the
 * payload at that position. next and skipTo move the postings cursor and mark the payload fields
 * stale. end, id, idLast and depth reload those fields through updatePayloadFields only on their
 * first call after a move. Running off the end of the list is signalled by setting doc to
 * Integer.MAX_VALUE.
 */
package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.ilel.markup.util.Logging;
import com.ibm.es.nuvo.ilel.markup.util.MarkupPayload;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;

import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.spans.Spans;

public class TagSpans extends Spans
{
    /**
     * Value of doc before the first next or skipTo; toString prints it as START.
     */
    public final static int TS_NOT_A_DOCUMENT = -1;


    //
    // constructor
    //

    public TagSpans(TermPositions positions)
    {
        this.positions = positions;
    }


    //
    // Spans methods
    //

    public boolean next() throws IOException
    {
        // more positions left?
        if (count == freq)
        {
            // no more positions
            positionAdvanced = true;

            // count equals freq once every position of the current document has been read; this is
            // also true before the first call, when both are zero.
            if (positions.next() == false)
            {
                // no more positions
                doc = Integer.MAX_VALUE;

                // doc becomes Integer.MAX_VALUE so doc() reports exhaustion; toString prints it as
                // END.
                return false;
            }

            // new document
            doc   = positions.doc();
            freq  = positions.freq();
            // count is incremented after each nextPosition, so it holds the number of positions
            // already read in this document.
            count = 0;
        }

        // move to beginning of next tag
        position = positions.nextPosition();

        count++;
        // The payload belongs to the position just read, so it is only marked stale here and
        // loaded lazily by the accessors.
        payloadFieldsNeedUpdating = true;

        return true;
    }


    /**
     * If the current document is already at or past target, this returns true without moving,
     * keeping the current position and payload values.
     */
    public boolean skipTo(int target) throws IOException
    {
        // moved past document?
        if (doc >= target)
        {
            return true;
        }

        // Setting this before the skip means payload reads are allowed from here on.
        positionAdvanced = true;

        // position at beginning of target document
        if (positions.skipTo(target) == false)
        {
            // document not found, exhausted postings list
            doc = Integer.MAX_VALUE;

            return false;
        }

        // we're positioned at the beginning of target document
        doc   = positions.doc();
        freq  = positions.freq();
        count = 0;

        // move to beginning of first tag in target document
        position = positions.nextPosition();

        // As in next, the first position is consumed here, so count becomes 1 and later next calls
        // read the remaining freq - 1 positions before changing document.
        count++;
        payloadFieldsNeedUpdating = true;

        return true;
    }


    public int doc()
    {
        return doc;
    }


    public int start()
    {
        return position;
    }


    public int end()
    {
        // The lazy reload happens on the first of end, id, idLast or depth after a move; the
        // others reuse the loaded values.
        if (payloadFieldsNeedUpdating)
        {
            updatePayloadFields();
        }

        return payloadEnd;
    }


    public int id()
    {
        if (payloadFieldsNeedUpdating)
        {
            updatePayloadFields();
        }

        return payloadId;
    }


    public int idLast()
    {
        if (payloadFieldsNeedUpdating)
        {
            updatePayloadFields();
        }

        return payloadIdLast;
    }


    public int depth()
    {
        if (payloadFieldsNeedUpdating)
        {
            updatePayloadFields();
        }

        return payloadDepth;
    }


    public Collection getPayload() throws IOException
    {
        // method not implemented
        return null;
    }


    public boolean isPayloadAvailable()
    {
        // method not implemented
        return false;
    }


    //
    // accessors
    //

    public TermPositions getPositions()
    {
        return positions;
    }


    //
    // Object override
    //

    public String toString()
    {
        // Building the string calls end, id, idLast and depth, so it can load the payload as a
        // side effect.
        return "tagSpans@"
            + (doc == TS_NOT_A_DOCUMENT    ? "START"
            : (doc == Integer.MAX_VALUE ? "END" : doc + "(" + start() + "," + end() + ")[" + id() + "," + idLast() + "]" + depth()));
    }


    //
    // private methods
    //

    private void updatePayloadFields()
    {
        try
        {
            if (positionAdvanced)
            {
                // Reads the payload at the cursor's current position, so it must run before the
                // postings list is advanced again.
                markupPayload.loadFromTermPositions(positions);

                payloadId     = markupPayload.getTagSerialNumber();
                // Example: a tag at position 10 spanning 3 tokens ends at 13, and serial number 5
                // with 4 descendants gives idLast 9.
                payloadEnd    = position + markupPayload.getNumberOfTokensSpanned();
                payloadIdLast = payloadId + markupPayload.getNumberOfDescendants();
                payloadDepth  = markupPayload.getTagDepth();
            }
            else
            {
                throw new IllegalStateException("A TagSpans Payload was requested without advancing the posting-list iterator.");
            }
        }

        catch (IOException e)
        {
            // On a read error all four values fall back to -1, their initial values, and the error
            // is logged only at FINEST.
            payloadId     = -1;
            payloadEnd    = -1;
            payloadIdLast = -1;
            payloadDepth  = -1;

            if (Logging.getLogger().isLoggable(Level.FINEST) == true)
            {
                    Logging.getLogger().log(Level.FINEST, "Error in updating payload: " + ExtendedException.getFormattedText(e));
            }
        }

        finally
        {
            // The flag is cleared on every outcome, so a failed load is not retried until the next
            // advance.
            payloadFieldsNeedUpdating = false;
        }
    }


    //
    // private instance fields
    //

    private TermPositions positions = null;
    private int doc = TS_NOT_A_DOCUMENT;
    private int freq;
    private int count;
    private int position;
    private int payloadId     = -1;
    private int payloadEnd    = -1;
    private int payloadIdLast = -1;
    private int payloadDepth  = -1;
    private MarkupPayload markupPayload = new MarkupPayload();
    private boolean payloadFieldsNeedUpdating = true;
    private boolean positionAdvanced = false;

}
