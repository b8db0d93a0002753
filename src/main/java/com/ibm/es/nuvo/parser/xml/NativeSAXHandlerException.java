package com.ibm.es.nuvo.parser.xml;

import com.ibm.es.nuvo.parser.ParserException;

import org.xml.sax.SAXException;

/**
 * This is a wrapper class that is used by the NativeXMLSAXHandler to pass an
 * exception up through the SAX processing engine.
 */
public class NativeSAXHandlerException extends SAXException {

    private static final String copyright = "Northwind Systems Confidential OCO Source Materials" +
                                            " \u00a9 Copyright Northwind Systems 2006, 2012.  " +
                                            " US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
                                            "by GSA ADP Schedule Contract with Northwind Systems.";

    private static final long serialVersionUID = 3443732673987042281L;

    final private ParserException ex;

    /**
     * Package-private so only handlers in this package wrap their ParserException this way.
     */
    NativeSAXHandlerException(ParserException ex) {
        super();
        this.ex = ex;
    }

    @Override
    public ParserException getCause() {
        return this.ex;
    }
}
