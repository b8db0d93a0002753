package com.ibm.es.nuvo.util.parser;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.Reader;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX based implementation of the xml to object mapper.
 */
public abstract class SAXXMLToObjectMapper extends DefaultHandler
{
    private static final String copyright =
        "Acme Systems Confidential OCO Source Materials \u00A9 Copyright Acme Systems 2006, 2012.   " +
        "US Government Users Restricted Rights - Use, " +
        "duplication or disclosure restricted by GSA ADP Schedule " +
        "Contract with Acme Systems.";

    /**
     * The factory is static and shared across instances; only validation is turned off here.
     */
    private static SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
    static {
        saxParserFactory.setValidating(false);
    }

    /**
     * The bottom entry is the root tracker from createSAXElementTrackerNetwork. Start and end tags
     * push and pop above it, and the root must never be popped.
     */
    private Stack<ISAXElementTracker> elementTrackerStack;

    private SAXParser                 saxParser;
    private XMLReader                 xmlReader;

    private CharArrayWriter           contentCharBuffer;

    /**
     * Constructor 
     */
    public SAXXMLToObjectMapper() {
        // External entities are disabled on each reader, not on the shared factory.
        try {
            elementTrackerStack = new Stack<ISAXElementTracker>();
            contentCharBuffer = new CharArrayWriter();

            saxParser = saxParserFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            // do not resolve external entities
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception e) {
            throw new RuntimeException("sax initialization failed", e);
        }

        // push an element tracker instance for the outer element ...
        elementTrackerStack.push(createSAXElementTrackerNetwork());
    }
    
    /**
     * Create the SAXElementTrackerNetwork 
     */
    public abstract ISAXElementTracker createSAXElementTrackerNetwork();

    /**
     * Get the POJO 
     */
    public abstract Object getObject();
    
    /**
     * Reads in the contents of InputStream in and maps into object
     * @param in The InputStream
     * @return Constructed POJO
     */    
    final public Object mapXMLFrom(InputStream in) {
        // Any failure, including a malformed document, makes these overloads return null instead
        // of throwing.
        try {
            return mapXMLFrom(new InputSource(in));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads in the contents of the reader in and maps into object.
     * @param in The Reader.
     * @return The constructed POJO.
     */    
    final public Object mapXMLFrom(Reader in) {
        try {
            return mapXMLFrom(new InputSource(in));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads in the document identified by url.
     * @param url The system identifier of the document.
     * @return The constructed POJO.
     */
    final public Object mapXMLFrom(String url) {
        try {
            return mapXMLFrom(new InputSource(url));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads in the contents of the input source in.
     * @param in The InputSource.
     * @return The constructed POJO.
     */
    final synchronized public Object mapXMLFrom(InputSource in) throws Exception {
        xmlReader.setContentHandler(this);
        xmlReader.setErrorHandler(this);
        try {
            xmlReader.parse(in);
        }
        finally {
            // keep only the root tracker for the next document
            while (elementTrackerStack.size() > 1)
                elementTrackerStack.pop();
        }
        return getObject();
    }

    /**
     * Process startElement.  Resets the character contents buffer.
     */
    final public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        String eName = localName;
        if ( "".equals(eName) )
            eName = qName;

        // Text is kept only from the most recent start tag, so an element with children sees only
        // the text after its last child's start.
        contentCharBuffer.reset();

        ISAXElementTracker activeTracker = elementTrackerStack.peek();
        activeTracker.startElement(namespaceURI, eName, qName, attr, elementTrackerStack);
    }

    /**
     * Writes the incoming characters to the contents buffer.
     */
    final public void characters(char[] ch, int start, int length) throws SAXException {
        contentCharBuffer.write(ch, start, length);
    }

    /**
     * Processes the endElement.
     */
    final public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        String eName = localName;
        if ( "".equals(eName) )
            eName = qName;

        ISAXElementTracker activeTracker = elementTrackerStack.peek();
        activeTracker.endElement(namespaceURI, eName, qName, contentCharBuffer, elementTrackerStack);
    }

    /**
     * Rethrow the incoming Exception.
     */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        throw e;
    }
}
