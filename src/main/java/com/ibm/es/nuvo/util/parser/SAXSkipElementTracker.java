/*
 * Handles elements that no tracker matches, pushing itself for each nested start and popping once
 * for each end. Its entries pair off, so the enclosing tracker is back on top once the unmatched
 * element closes.
 */
package com.ibm.es.nuvo.util.parser;

import java.io.CharArrayWriter;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * The DataObject/POJO and SAX interchange model.
 * 
 * Skips to next startTag encountered.
 * 
 */

class SAXSkipElementTracker extends SAXElementTracker
{
    private static final String copyright =
            "Acme Systems Confidential OCO Source Materials \u00A9 Copyright Acme Systems 2006, 2012.   " +
                    "US Government Users Restricted Rights - Use, " +
                    "duplication or disclosure restricted by GSA ADP Schedule " +
                    "Contract with Acme Systems.";

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr, Stack<ISAXElementTracker> tagStack) {
        tagStack.push(this);
    }

    /**
     * No onEnd or onReactivate runs here, unlike the base class.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName, CharArrayWriter contents, Stack<ISAXElementTracker> tagStack) {
        tagStack.pop();
    }
}
