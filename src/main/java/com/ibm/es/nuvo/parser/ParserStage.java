/*
 * Base for handler-chain stages: each of the four ParserHandler callbacks is passed unchanged to
 * the wrapped handler, so a subclass overrides only the events it alters. A null handler is
 * rejected at construction, so forwarding never reaches a null target.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;

public abstract class ParserStage implements ParserHandler {
    private static final String copyright =
        "Example Corp Confidential OCO Source Materials \u00A9 Copyright Example Corp. 2006, 2012.   " +
        "US Government Users Restricted Rights - Use, duplication or " +
        "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    protected ParserHandler handler;

    protected ParserStage(ParserHandler handler) {
        if (handler == null)
            throw new NullPointerException();
        this.handler = handler;
    }

    public void startDocument(String uri, Metadata metadata) throws ParserException {
        handler.startDocument(uri, metadata);
    }

    public void endDocument() throws ParserException {
        handler.endDocument();
    }

    public void addSegment(Segment segment) throws ParserException {
        handler.addSegment(segment);
    }

    public void addXMLTagInfo(XMLTagInfo tagInfo) throws ParserException{
        handler.addXMLTagInfo(tagInfo);
    }
}
