/*
 * Pipeline stage that forwards unnamed segments at once but holds named ones until the document
 * ends, so field text follows the body text downstream. The characters of each held segment are
 * copied into one shared `StringBuilder`, and the queued segment views its range there, which
 * frees it from the caller's array once `addSegment` returns. `endDocument` emits the `EOF`
 * separator first and then the held segments in arrival order.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.util.decimal.Decimal;

import java.util.LinkedList;

public class SegmentSorter extends ParserStage
{
    /**
     * Two newlines with no field and flag 0x10000, placed between the body and the held field
     * segments.
     */
    private static final Segment EOF = Segment.newSegment(null, "\n\n",
	    65536);

    private LinkedList<Segment> queue = new LinkedList<Segment>();

    private StringBuilder buffer = new StringBuilder();

    protected SegmentSorter(ParserHandler handler)
    {
	super(handler);
    }

    public void startDocument(String u, Metadata meta) throws ParserException
    {
	super.startDocument(u, meta);
	queue.clear();
	buffer.setLength(0);
    }

    public void addSegment(Segment segment) throws ParserException
    {
	if (segment != null)
	{
            if (segment.getName() == null)
            {
        	super.addSegment(segment);
            }
            else {
        	// Appending never moves earlier characters, so ranges recorded for earlier segments
        	// stay valid until the buffer is cleared.
        	int begin = buffer.length();
        	String name = segment.getName();
        	int length = segment.length();
        	int flags = segment.getFlags();

        	for (int i = 0; i < length; i++)
        	{
        	    buffer.append(segment.charAt(i));
        	}

        	Decimal numeric = segment.getNumericValue();
                queue.offer(Segment.newSegment(name, buffer, begin, length, numeric, flags));
            }
	}
    }

    public void endDocument() throws ParserException
    {
	super.addSegment(EOF);
	while (!queue.isEmpty())
	{
	    super.addSegment(queue.remove());
	}
	// The buffer is cleared only after every queued segment, each of which reads from it, has been
	// passed on.
	buffer.setLength(0);
	super.endDocument();
    }
}
