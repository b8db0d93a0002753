package com.ibm.es.nuvo.util.parser;

import java.io.CharArrayWriter;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Callback contract for objects that follow parts of a SAX stream while held on a shared stack of
 * trackers.
 */
public interface ISAXElementTracker {
    /**
     * Receive notification from the parent that an element with namespaceURI, localName, qName, and attributes
     * has just been started.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param attributes
     */
    public void onStart(String namespaceURI, String localName, String qName, Attributes attributes);

    /**
     * Receive notification from the parent that an element with namespaceURI, localName, qName, and with
     * the contained text data has just ended and needs to be processed.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param contents
     */
    public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter contents);

    /**
     * Receive notification from the parent that it has finished receiving child elements.
     */
    public void onDeactivate();

    /**
     * Receive notification that the next child element has finished processing.
     */
    public void onReactivate();

    /**
     * Receive SAX notification that an element with namespaceURI, localName, qName, and attributes has just started.
     * This function will be called for all elements even if the notification about this element has already been provided.
     * Receivers should ignore elements they don't care about.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param attributes
     * @param trackerStack  the stack that holds the trackers.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes, Stack<ISAXElementTracker> trackerStack);

    /**
     * Receive SAX notification that an element with namespaceURI, localName, qName, and with
     * contents has just ended.
     * This function will be called for all elements even if the notification about this element has already been provided.
     * Receivers should ignore elements they don't care about.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param contents
     * @param trackerStack  the stack that holds the trackers.
     */
    public void endElement(String namespaceURI, String localName, String qName, CharArrayWriter contents, Stack<ISAXElementTracker> trackerStack);

    /**
     * Track this element.
     *
     * @param elementName   the element to track.
     * @param tracker       the tracker to notify when this element starts and ends.  Can be a reference to this to self track.
     */
    public void trackElement(String elementName, ISAXElementTracker tracker);
}
