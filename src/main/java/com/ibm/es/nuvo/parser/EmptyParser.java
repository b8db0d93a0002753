package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;

import java.util.Properties;

/**
 * EmptyParser is the parser that does not parse anything. It is used for the
 * cases that we decide not to parse that file.
 *
 */
public class EmptyParser extends AbstractParser {

    static private final String copyright = "Acme Software Confidential OCO Source Materials"
	    + " \u00A9 Copyright Acme Software 2006, 2012."
	    + "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

    @Override
    protected void open(Properties prop) throws ParserException {
      // Empty body
    }

    @Override
    protected FileCursor doParse(String id, Metadata parent,
				 ExtractedInputStream ein,
				 com.ibm.es.nuvo.parser.ParserHandler handler,
				 boolean isDocumentParent)
	throws ParserException {
	if(isDocumentParent){
	    handler.startDocument(id, parent);
	    handler.endDocument();
	}
	// Null signals no cursor of nested documents.
	return null;
    }
	
    public void close() throws ParserException {
      // Empty body
    }

    public void clean() throws ParserException {
      // Empty body
    }

    public String getFallBackParserName() {
      return null;
    }

}
