/*
 * Turns SAX parse events into `Segment` objects passed to a `ParserHandler`. Each `startElement`
 * pushes the current `State` (a field name plus flag bits) and may replace it based on the rule
 * that `ParserFieldMapper` matches for the element; `endElement` pops it back. Character data is
 * tagged with the current field and the low 16 flag bits. Bit 0x100 silences everything inside an
 * element, bits 0x50000 produce empty marker segments at element boundaries, and bit 0x20000 adds
 * a space after the element. `setParserHandler`, `setURL` and `setMetadata` must be called before
 * parsing, because `startDocument` uses them.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHandler extends DefaultHandler
{
    private String uri;

    private Metadata metadata;

    private ParserHandler handler;

    public void setURL(String crawlURI, String tokenizableURL)
    {
	uri = crawlURI;
    }

    public void setMetadata(Metadata metadata)
    {
	this.metadata = metadata;
    }

    public void setParserHandler(ParserHandler handler)
    {
	this.handler = handler;
    }

    static class State
    {
	public String field;

	public int flags;

	public State(String fieldName, int flags)
	{
	    field = fieldName;
	    this.flags = flags;
	}
    }

    /**
     * 65536 is 0x10000, one of the paragraph bits tested by `startParagraph` and `endParagraph`.
     */
    private static final State DEFAULT_STATE = new State(null, 65536);

    private State state;

    /**
     * Holds one entry per open element. `startElement` always pushes and `endElement` always pops,
     * so the two stay balanced even inside ignored subtrees.
     */
    private Stack<State> stateStack = new Stack<SAXHandler.State>();

    private ParserFieldMapper mapper;

    private Map<String, String> nameMapping;

    public SAXHandler(ParserFieldMapper mapper, Map<String, String> nameMapping)
    {
	this.mapper = mapper;
	this.nameMapping = nameMapping;
    }

    public void startDocument() throws SAXException
    {
	// Resetting here lets one handler be reused across documents.
	state = DEFAULT_STATE;
	stateStack.clear();
	try
	{
	    handler.startDocument(uri, metadata);
	}
	catch (ParserException e)
	{
	    throw new SAXHandlerException(e);
	}
    }

    public void endDocument() throws SAXException
    {
	try
	{
	    handler.endDocument();
	}
	catch (ParserException e)
	{
	    throw new SAXHandlerException(e);
	}
    }

    private void startParagraph(int flags) throws ParserException
    {
	// Emits a textless segment when the new flags carry 0x10000 or 0x40000. The 0x100 test reads
	// the enclosing `state`, not the new flags, so nothing is emitted inside an ignored element.
	if ((flags & 0x50000) != 0 &&
	    (state.flags & 0x100) == 0)
	{
	    Segment segment = Segment.newSegment(state.field,
		    state.flags | 0x10000);
	    handler.addSegment(segment);
	}
    }

    private void endParagraph() throws ParserException
    {
	if ((state.flags & 0x50000) != 0 &&
	    (state.flags & 0x100) == 0)
	{
	    Segment segment = Segment.newSegment(state.field, state.flags);
	    handler.addSegment(segment);
	}
    }

    public void startElement(String uri, String localName, String qname,
	    Attributes atts) throws SAXException
    {
	// The push happens before the ignore check so that the matching pop in `endElement` stays
	// balanced for nested elements.
	stateStack.push(state);
	if ((state.flags & 0x100) != 0)
	{
	    return;
	}
	try
	{
	    boolean ruleApplied = false;
	    ParserFieldMapper.Rule rule = mapper.match(qname, atts);
	    if (rule != null)
	    {
		List<ParserFieldMapper.FieldEntry> fields = rule.getFields(atts);
		if (fields != null)
		{
		    for (ParserFieldMapper.FieldEntry field : fields)
		    {
			String fieldName = field.getName();
			if (fieldName != null)
			{
			    String mappedName = nameMapping.get(fieldName
				    .toLowerCase());
			    if (mappedName != null)
			    {
				fieldName = mappedName;
			    }
			}
			// Each attribute-derived field value becomes its own segment between two marker
			// segments, since `newFlags` always carries the 0x50000 bits.
			int newFlags = field.getFlags() | 0x40000
				| 0x10000;
			startParagraph(newFlags);
			handler.addSegment(Segment.newSegment(fieldName, field
				.getValue(), newFlags));
			startParagraph(newFlags);
		    }
		}
		switch (rule.getElementRuleType())
		{
		// Returns before the closing `startParagraph` at the end of the method, so an ignored
		// element gets only the one marker emitted here.
		case IGNORE:
		    startParagraph(rule.getFlags());
		    state = new State(null, rule.getFlags());
		    return;
		case INLINE:
		    // Keeps the low 16 bits that text inherits and takes the high bits from the rule. For
		    // example, state 0x10005 with rule 0x20010 gives 0x20005.
		    int newFlags = (state.flags & 0xffff)
			    | (rule.getFlags() & ~0xffff);
		    startParagraph(newFlags);
		    state = new State(state.field, newFlags);
		    ruleApplied = true;
		    break;
		case FIELD:
		    String fieldName = rule.getFieldNameForElement(atts);
		    if (fieldName != null)
		    {
			String mappedName = nameMapping.get(fieldName
				.toLowerCase());
			if (mappedName != null)
			{
			    fieldName = mappedName;
			}
			startParagraph(rule.getFlags());
			// The name "_plain" maps to no field, so text inside the element goes out untagged.
			state = new State(("_plain"
				.equals(fieldName)) ? null : fieldName, rule
				.getFlags());
			ruleApplied = true;
		    }
		    break;
		}
	    }
	    // Runs for unmatched elements and for `INLINE` and `FIELD` rules, using whatever `state`
	    // is now current.
	    startParagraph(state.flags);
	}
	catch (ParserException e)
	{
	    throw new SAXHandlerException(e);
	}
    }

    public void endElement(String uri, String localName, String qname)
	    throws SAXException
    {
	try
	{
	    // The closing marker and the 0x20000 test use the element's own state, so both must happen
	    // before the pop.
	    endParagraph();
	    boolean addSpace = (state.flags & 0x20000) != 0;
	    state = stateStack.pop();
	    if (addSpace && (state.flags & 0x100) == 0)
	    {
		char[] oneSpace = new char[] { 0x0020 };
		// The separating space is tagged with the parent's field and low flag bits, not the closed
		// element's.
		Segment segment = Segment.newSegment(state.field, oneSpace, 0, 1,
			state.flags & 0xffff);
		handler.addSegment(segment);
	    }
	}
	catch (ParserException e)
	{
	    throw new SAXHandlerException(e);
	}
    }

    public void characters(char[] ch, int start, int length)
	    throws SAXException
    {
	try
	{
	    // Empty chunks and text inside ignored elements produce no segment.
	    if (length > 0 && (state.flags & 0x100) == 0)
	    {
		Segment segment = Segment.newSegment(state.field, ch, start, length,
			state.flags & 0xffff);
		handler.addSegment(segment);
	    }
	}
	catch (ParserException e)
	{
	    throw new SAXHandlerException(e);
	}
    }
}
