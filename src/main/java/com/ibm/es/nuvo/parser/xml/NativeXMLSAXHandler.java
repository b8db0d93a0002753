package com.ibm.es.nuvo.parser.xml;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.parser.XMLTagInfo;
import com.ibm.es.nuvo.parser.XMLTextBuffers;
import com.ibm.es.nuvo.util.StringUtils;
import com.ibm.es.nuvo.util.datetime.IndexableDate;
import com.ibm.es.nuvo.util.datetime.XSParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NativeXMLSAXHandler extends DefaultHandler
{

    /**
     * Name of the parser property containing a list of title tag names
     */
    public static final String TITLE_TAGNAME_PROP = "titleTagNameList";

    boolean isDocParent;

    private boolean enableXMLDateSearch = true;

    private String crawlURI;

    /**
     * Creates the handler. The title tag names are read as a comma separated
     * list from the TITLE_TAGNAME_PROP property; "title" is used if the
     * property is not set.
     * 
     * @param properties
     *            parser properties, may be null
     */
    public NativeXMLSAXHandler(Properties properties) {
        super();
        // With null properties the default list stays empty, so no title is detected, unlike a
        // missing property which adds "title".
        if (properties != null) {
            String[] trimmedProp = new String[1];
            String property = properties.getProperty(TITLE_TAGNAME_PROP);
            if (property == null)
                titleTagNameList.add("title");
            else {
                // A set but empty or blank property leaves the list null, so no element is treated
                // as a title.
                titleTagNameList = null;
                if (!StringUtils.noData(property, trimmedProp)) {
                    try {
                        // Limit -1 keeps trailing empty entries; they are dropped below after
                        // trimming, e.g. " a, ,b," yields [a, b].
                        String[] sa = trimmedProp[0].split(",", -1); // -1 gets
                                                                     // all
                                                                     // elements
                                                                     // when
                                                                     // last
                                                                     // elmt is
                                                                     // null
                        LinkedList<String> list = new LinkedList<String>();
                        int k = (sa == null ? 0 : sa.length);
                        for (int j = 0; j < k; j++)
                            if (sa[j] != null && sa[j].length() > 0) {
                                sa[j] = sa[j].trim();
                                if (sa[j] != null && sa[j].length() > 0)
                                    list.add(sa[j]);
                            }
                        // If every entry was blank the list stays null and no title is searched
                        // for.
                        if (list.size() > 0)
                            titleTagNameList = list;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Initialize this handler. Each content document being parsed must invoke
     * this method prior to parsing. This handler is not multi-threaded.
     * 
     * @param inCrawlURI
     *            document's URI in crawl space.
     * @param inFieldSearchableURL
     *            document's URIs (for field access from search)
     * @param inMetadata
     *            object to which document info is added.
     * @param isDocParent_
     *            True if the indexable unit is a document, false if the
     *            indexable unit is a segment (the parser is being used to parse
     *            the segment's parent doc)
     * @param enableXMLDateSearch
     *            (true, false) - whether the parsers is allowed to search and
     *            map xml elements and values to the search date list
     */
    public void newDocument(String inCrawlURI, String inFieldSearchableURL, Metadata inMetadata, boolean isDocParent_,
            boolean enableXMLDateSearch) {
        isDocParent = isDocParent_;
        crawlURI = inCrawlURI;
        metadata = inMetadata;
        this.enableXMLDateSearch = enableXMLDateSearch;
    }

    public void setParserHandler(ParserHandler ph) {
        this.parserHandler = ph;
    }

    /*****************************************************************************
     * Implementation of the ContentHandler.
     ****************************************************************************/

    @Override
    public void setDocumentLocator(Locator inLocator) {
        this.locator = inLocator;
    }

    @Override
    public void startDocument() throws SAXException {

        this.tagStack.clear();
        // Fresh buffers per document; positions stored in XMLTagInfo are offsets into these
        // buffers.
        this.textBuffers = new XMLTextBuffers();
        this.m_elementContent = new StringBuilder();

        this.nextSerialNumber = 1;
        this.titleSegmentSent = false;

        try {
            if (this.isDocParent) {
                this.parserHandler.startDocument(crawlURI, metadata);
            }
            // The doctype segment is added for every parse, even when the unit is a segment of a
            // parent document.
            this.parserHandler.addSegment(Segment
                    .newSegment("doctype", "text/xml", 327680));

            this.parserHandler.addXMLTagInfo(new XMLTagInfo(this.textBuffers));

        } catch (ParserException ex) {

            // A SAX callback can only throw a SAXException, so the
            // ParserException is wrapped to pass it to the caller.
            throw new NativeSAXHandlerException(ex);
        }
    }

    @Override
    public void endDocument() throws SAXException {

        try {
            // Trailing text after the last element must reach buffer 0 before the final XMLTagInfo
            // is sent.
            this.flushElementContent();
            this.parserHandler.addXMLTagInfo(new XMLTagInfo(this.textBuffers));

            if (this.isDocParent) {
                this.parserHandler.endDocument();
            }
        } catch (ParserException ex) {

            // A SAX callback can only throw a SAXException, so the
            // ParserException is wrapped to pass it to the caller.
            throw new NativeSAXHandlerException(ex);
        }
    }

    /**
     * m_elementContent is continually appended to, from startDocument to
     * endDocument. characters() will append as often as it is called. When an
     * element starts (another element occurs under this one) or ends, any
     * element content is flushed to textBuffers.
     */
    private void flushElementContent() {
        if (m_elementContent.length() > 0) {
            try {
                // Buffer 0 holds element text and buffer 1 holds attribute values; tag positions
                // index into them.
                this.textBuffers.appendToXMLBuffer(0, m_elementContent.toString());
            } catch (IOException ex) { // ignored
            }
            m_elementContent = new StringBuilder();
        }
    }

    @Override
    public void startElement(String uri,
            String localName,
            String qname,
            Attributes atts) throws SAXException {

        try {
            flushElementContent();

            // Once the truncater's budget is used up, tags are still pushed to keep start/end
            // pairing but are marked over limit and get no new serial number.
            long n = this.textBuffers.getTruncaterRemainingChars();
            boolean overLimit = n <= 0;

            // Over-limit tags share the next serial number instead of consuming one, so the
            // last-descendant check in endElement stays consistent.
            int serialNumberForThisTag = this.nextSerialNumber;
            if (!overLimit)
                this.nextSerialNumber++;

            // Push an XMLTagInfo instance on the stack to represent this
            // element node.
            XMLTagInfo xtp = new XMLTagInfo(serialNumberForThisTag);
            xtp.setDepth(this.tagStack.size());
            // Tag names are "uri:localName"; endElement rebuilds the same string to match the
            // popped tag.
            xtp.setTagName(uri.concat(":").concat(localName));
            // The text start is taken after the flush, so it excludes text that belonged to the
            // parent before this tag.
            xtp.setTagTextStartPos(this.textBuffers.lengthOfXMLBuffer(0));
            xtp.setOverLimit(overLimit);
            this.tagStack.push(xtp);

            checkForTitle(localName, xtp);

            // Add attributes to this parse tree node's attribute array
            // list.
            if (!xtp.isOverLimit()) {
                for (int j = 0; j < atts.getLength(); j++) {
                    String name = atts.getLocalName(j);
                    String value = atts.getValue(j);

                    XMLTagInfo.Attribute a = xtp.addAttribute();
                    String attruri = atts.getURI(j);
                    a.setName(attruri.concat(":").concat(name));

                    // Save putative attribute value (as a string)
                    if (textBuffers.lengthOfXMLBuffer(1) > 0)
                        this.textBuffers.appendToXMLBuffer(1, "\n\n"); // precede
                                                                       // value
                                                                       // with 2
                                                                       // NLs if
                                                                       // not
                                                                       // first
                                                                       // value
                    int startPos = this.textBuffers.lengthOfXMLBuffer(1);
                    a.setValueStartPos(startPos);
                    this.textBuffers.appendToXMLBuffer(1, value);
                    int endPos = this.textBuffers.lengthOfXMLBuffer(1);
                    a.setValueLength(endPos - startPos);

                    String valueString = this.textBuffers.getXMLBuffer(1).subSequence(startPos, endPos).toString();
                    if (valueString != null && valueString.length() > 0)
                        valueString = valueString.trim();

                    // Save value as a numeric type, if value could represent a
                    // number or date. A long is tried first, then a double,
                    // then (if enabled) a date.

                    if (!StringUtils.isStartWithLetter(valueString)) {
                        try {
                            Long l = Long.parseLong(valueString);
                            a.setValue(l);
                        } catch (Exception ex_longParse) { // don't take
                                                           // resources to
                                                           // create a
                                                           // StrackTrace -
                                                           // will happen is a lot
                                                           // of cases
                            try {
                                Double d = Double.parseDouble(valueString);
                                a.setValue(d);
                            } catch (Exception ex2_doubleParse) {
                                if (enableXMLDateSearch) {
                                    try {
                                        a.setDateValue(XSParser.xsParse(valueString));
                                    } catch (Exception ex3_dateParse) {
                                    }
                                }
                            }

                        }
                    }
                }
            }

            if (!overLimit)
                textBuffers.addToCharsUsedInNames(xtp.getNumberOfCharsInNames());
        } catch (IOException ex) {
        }
    }

    @Override
    public void endElement(String uri, String localName, String qname) throws SAXException {

        try {
            flushElementContent();
            // An end tag with nothing open pops an empty stack; that is caught below and reported
            // as a ParserException.
            XMLTagInfo xtp = this.tagStack.pop();

            // Perform a sanity check: is this end tag's name the same as the
            // end tag's node on the stack?
            if (!xtp.getTagName().equals(uri.concat(":").concat(localName)))
                throw new SAXException("Well-formedness violation: tag name mismatch: " + xtp.getTagName() + ", "
                        + uri.concat(":").concat(localName));

            if (!xtp.isOverLimit()) {
                // The last descendant is the highest serial number handed out so far; when it
                // equals this tag's own number, no child element was counted.
                xtp.setLastDescendant(this.nextSerialNumber - 1);
                xtp.setTagTextEnd(this.textBuffers.lengthOfXMLBuffer(0));
                this.parserHandler.addXMLTagInfo(xtp);

                // If we are at a previously identified title element,
                // extract it from the buffer and add it as a segment.
                //
                if (xtp == titleTagInfo) {
                    extractTitle();
                    titleTagInfo = null;
                }
            }

            // If no sub-elements are contained within this element,
            // then the element's content is saved as a name-value pair.

            if (!xtp.isOverLimit() && xtp.getLastDescendant() == xtp.getSerialNumber()) { // if
                                                                                          // no
                                                                                          // sub-element,
                                                                                          // and
                                                                                          // no
                                                                                          // potential
                                                                                          // of
                                                                                          // a
                                                                                          // swallowed
                                                                                          // sub-element
                String valueString = null;
                if (xtp.getTagTextLength() > 0) {
                    valueString = this.textBuffers
                            .getXMLBuffer(0)
                            .subSequence(xtp.getTagTextStartPos(),
                                    xtp.getTagTextLength() + xtp.getTagTextStartPos())
                            .toString();
                }

                // Only values shorter than 200 characters are tried as numbers or dates.
                if (valueString != null && valueString.length() > 0 && valueString.length() < 200) {

                    // Save value as a numeric type, if value could represent a
                    // number or date.
                    valueString = valueString.trim();
                    if (!StringUtils.isStartWithLetter(valueString)) {
                        try {
                            Number numericValue = null;
                            IndexableDate aDate = null;

                            try {
                                numericValue = Long.parseLong(valueString);
                            } catch (Exception ex_longParse) { // don't take
                                                               // resources to
                                                               // create a
                                                               // StrackTrace -
                                                               // will happen
                                                               // is a lot of
                                                               // cases
                                try {
                                    numericValue = Double.parseDouble(valueString);
                                } catch (Exception ex2_doubleParse) { // likely
                                                                      // not a
                                                                      // double
                                                                      // since
                                                                      // most
                                                                      // numbers
                                                                      // have no
                                                                      // decimal
                                    // part and parse as longs. So definitely do
                                    // not build stack trace
                                    if (enableXMLDateSearch) {
                                        try {
                                            aDate = XSParser.xsParse(valueString);
                                            // Dates are stored as their numeric form, so a parsed
                                            // date also produces a numeric value.
                                            numericValue = aDate == null ? null : aDate.getNumber();
                                        } catch (Exception ex3_dateParse) { // definitely
                                                                            // not
                                                                            // a
                                                                            // date
                                            numericValue = null;
                                        }
                                    }
                                }

                            }
                            if (numericValue != null) { // if there was a number
                                                        // or date
                                XMLTagInfo.Attribute a = xtp.addAttribute();
                                // The synthetic attribute name wraps the tag name in comment
                                // markers so it cannot collide with a real attribute name.
                                a.setName("<!--qibmts_tag_value_" + xtp.getTagName() + "-->");

                                // Save putative attribute value (as a string)
                                if (textBuffers.lengthOfXMLBuffer(1) > 0)
                                    this.textBuffers.appendToXMLBuffer(1, "\n\n"); // precede
                                                                                   // value
                                                                                   // with
                                                                                   // 2
                                                                                   // NLs
                                                                                   // if
                                                                                   // not
                                                                                   // first
                                                                                   // value
                                int startPos = this.textBuffers.lengthOfXMLBuffer(1);
                                a.setValueStartPos(startPos);

                                this.textBuffers.appendToXMLBuffer(1, valueString);
                                int endPos = this.textBuffers.lengthOfXMLBuffer(1);
                                a.setValueLength(endPos - startPos);
                                a.setDateValue(aDate);

                                // The stored value comes from the tag's own double or long value,
                                // not from numericValue computed here.
                                if (xtp.getDoubleValue() != null) {
                                    a.setValue(xtp.getDoubleValue());
                                } else if (xtp.getLongValue() != null) {
                                    a.setValue(xtp.getLongValue());
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (EmptyStackException ex) {

            // A SAX callback can only throw a SAXException, so the
            // ParserException is wrapped to pass it to the caller.
            throw new NativeSAXHandlerException(new ParserException(uri, ex));
        } catch (ParserException ex) {

            // A SAX callback can only throw a SAXException, so the
            // ParserException is wrapped to pass it to the caller.
            throw new NativeSAXHandlerException(ex);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        long remChars = this.textBuffers.getTruncaterRemainingChars();
        // Text past the truncater's remaining budget is cut off; e.g. 10 chars left and 25
        // delivered keeps 10.
        if (remChars < length) {
            length = (int) remChars;
        }
        if (length > 0) {
            try {
                XMLTagInfo currentTag = null;
                if (this.tagStack != null && !this.tagStack.empty())
                    currentTag = this.tagStack.peek();

                // One space is written before a tag's first text so words from adjacent elements
                // do not run together.
                if (currentTag != null && currentTag.isWhitespaceSeparatorPrepended() == false // prepend
                                                                                               // a
                                                                                               // space
                                                                                               // once
                                                                                               // per
                                                                                               // tag
                        && textBuffers.lengthOfXMLBuffer(0) > 0) {
                    this.textBuffers.appendToXMLBuffer(0, " ");
                    currentTag.setWhitespaceSeparatorPrepended(true);
                }
                // Append to element content (continually to end of buffer). (If
                // it becomes necessary to flush the buffer to
                // textBuffers, flushElementContent will do it.)
                m_elementContent.append(ch, start, length);
            } catch (IOException ex) { // ignored
            }
        }
    }

    /**
     * This EntityResolver ignores references to external parsed entities
     * while ignoreExternalFiles is true; otherwise the default processing is
     * used.
     */
    @Override
    public InputSource resolveEntity(String publicID, String systemID) throws SAXException, IOException {
        // Returning a single-space source stops the parser from opening external entity files.
        if (ignoreExternalFiles) {
            InputSource inputSource = new InputSource(systemID);
            inputSource.setPublicId(publicID);
            inputSource.setCharacterStream(new StringReader(" "));
            return inputSource;
        } else {
            // Null tells the SAX parser to resolve the entity itself.
            return null; // perform default processing
        }
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        // Skipped entities only fail the parse when ignoreSkippedEntities is false.
        if (!ignoreSkippedEntities) {
            throw new SAXException("Skipped entity: " + name);
        }
    }

    private void checkForTitle(String tagName,
            XMLTagInfo tagInfo) {
        // Only the first matching tag becomes the title, and no other is tracked while one is
        // still open.
        if (!titleSegmentSent && titleTagInfo == null && titleTagNameList != null) {
            for (String listEntry : titleTagNameList) {
                // Matching is by local name and ignores case, so "Title" matches "title".
                if (listEntry.equalsIgnoreCase(tagName)) {
                    titleTagInfo = tagInfo;
                    return;
                }
            }
        }
    }

    /**
     * Create a title segment from the title segment tagged previously and
     * captured in a parse tree node object
     * 
     * @throws ParserException
     */
    private void extractTitle() throws ParserException {
        if (titleTagInfo == null)
            return;

        // The segment covers the title tag's text range inside buffer 0.
        parserHandler.addSegment(Segment.newSegment("title", this.textBuffers.getXMLBuffer(0),
                titleTagInfo.getTagTextStartPos(), titleTagInfo.getTagTextLength(), 327680));
        titleSegmentSent = true;
    }

    /*****************************************************************************
     * Attributes Parse results
     ****************************************************************************/
    private Metadata metadata;

    private ParserHandler parserHandler;

    // Object used to find the location of a parsing error.
    private Locator locator;

    /**
     * Serial number assigned to each node in the parse tree as it is
     * encountered during parsing.
     */
    private int nextSerialNumber;

    /** Stack used to track currently "open" ancestor nodes during parsing. */
    private Stack<XMLTagInfo> tagStack = new Stack<XMLTagInfo>();

    // XML parse trees are sent to parserHandler as the SAX callbacks are
    // fired.
    private XMLTextBuffers textBuffers;

    /**
     * StringBuilder buffer continually appended to, from startDocument
     * to endDocument. Accumulates content for flushing to textBuffer.
     * characters() will append as often as it is called. When an element starts
     * (another element occurs under this one) or ends, any element content is
     * flushed to textBuffers, and the auxiliary buffer is again ready to accept
     * content through characters.
     */
    private StringBuilder m_elementContent;

    /***************************************
     * Indicator for ignoring external resources. Default is true to ignore
     * external files.
     ***************************************/
    private boolean ignoreExternalFiles = true;

    /** Skipped entities are ignored instead of failing the parse. */
    private boolean ignoreSkippedEntities = true;

    /** XMLTagInfo for title element, if there is one */
    private XMLTagInfo titleTagInfo;

    /**
     * List of XMLTagInfo tag names, any of which indicates that the tag is a
     * title tag.
     */
    private LinkedList<String> titleTagNameList = new LinkedList<String>();

    /** True if a title segment has been sent to the parserHandler. */
    private boolean titleSegmentSent;

    /**
     * Releases references to objects held from the last parsed document.
     */
    public void clean() {
        // setParserHandler must be called again before the next parse, since startDocument uses
        // parserHandler.
        this.tagStack.clear();
        this.textBuffers = null;
        // textBuffers and m_elementContent are null until startDocument runs again.
        this.m_elementContent = null;

        this.nextSerialNumber = 1;
        this.titleSegmentSent = false;

        // set again through setParserHandler()
        this.parserHandler = null;

    }
}
