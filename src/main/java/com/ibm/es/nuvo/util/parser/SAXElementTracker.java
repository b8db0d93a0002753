/*
 * Maps SAX element events onto a tree of trackers, where each tracker keeps its child trackers in
 * a map keyed by element name. On a start, the tracker on top of the shared tag stack looks up the
 * child for that name; a match is started and pushed, otherwise the shared skip tracker is pushed.
 * On an end, the top tracker runs its own onEnd, pops itself and reactivates the tracker now on
 * top. The on* hooks do nothing here, for subclasses to override.
 */
package com.ibm.es.nuvo.util.parser;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * The DataObject/POJO and SAX interchange model.
 * 
 */

public class SAXElementTracker implements ISAXElementTracker
{
    private static final String copyright =
            "Acme Systems Confidential OCO Source Materials \u00A9 Copyright Acme Systems 2006, 2012.   " +
                    "US Government Users Restricted Rights - Use, " +
                    "duplication or disclosure restricted by GSA ADP Schedule " +
                    "Contract with Acme Systems.";

    /** Tags to skip until start of next tracked element encountered */
    private static ISAXElementTracker       skipElementTracker = new SAXSkipElementTracker();

    /**
     * Keys are single element names, never paths; trackElement spreads a path over nested
     * trackers.
     */
    private Map<String, ISAXElementTracker> trackers           = new HashMap<String, ISAXElementTracker>();

    public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
    }

    public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter contents) {
    }

    public void onDeactivate() {
    }

    public void onReactivate() {
    }

    /**
     * The parent's own onDeactivate runs before the matched child's onStart.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr, Stack<ISAXElementTracker> tagStack) {
        String eName = localName;
        if ("".equals(eName)) {
            eName = qName;
        }

        ISAXElementTracker tracker = trackers.get(eName);
        if (tracker == null) {
            tagStack.push(skipElementTracker);
        }
        else {
            onDeactivate();
            tracker.onStart(namespaceURI, eName, qName, attr);
            tagStack.push(tracker);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName, CharArrayWriter contents, Stack<ISAXElementTracker> tagStack) {
        String eName = localName;
        if ("".equals(eName)) {
            eName = qName;
        }

        onEnd(namespaceURI, eName, qName, contents);
        tagStack.pop();

        ISAXElementTracker activeTracker = tagStack.peek();
        if (activeTracker != null) {
            activeTracker.onReactivate();
        }
    }

    /**
     * For "a/b/c", a tracker for "a" is found or created and receives "b/c", its child for "b"
     * receives "c", and "c" maps to the given tracker; a leading slash, as in "/a", is dropped
     * first.
     */
    public void trackElement(String tagName, ISAXElementTracker tracker) {
        int slashOffset = tagName.indexOf("/");

        if (slashOffset < 0) {
            trackers.put(tagName, tracker);
        }
        else if (slashOffset == 0) {
            trackElement(tagName.substring(1), tracker);
        }
        else {
            String topTagName = tagName.substring(0, slashOffset);
            String remainderOfTagName = tagName.substring(slashOffset + 1);

            ISAXElementTracker child = trackers.get(topTagName);
            if (child == null) {
                child = new SAXElementTracker();
                trackers.put(topTagName, child);
            }

            child.trackElement(remainderOfTagName, tracker);
        }
    }
}
