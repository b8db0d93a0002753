/*
 * Receives parser output through callbacks for document start and end, segments, and XML tag
 * details; each callback may throw ParserException.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;

public interface ParserHandler {
    public void startDocument(String documentExtraInfo, Metadata metadata) throws ParserException ;
    public void endDocument() throws ParserException ;
    public void addSegment(Segment segment) throws ParserException ;
    public void addXMLTagInfo(XMLTagInfo xmlTagInfo) throws ParserException ;
}
