/*
 * Collects SAX events as serialized XML bytes in memory through an identity TransformerHandler,
 * which receives both content events and lexical events.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

/**
 * SAXResult of an SQLXML value (SqlXmlValue.setResult(SAXResult.class)): the SAX events sent to
 * it are written as XML text, in the platform charset, into a buffer that getInputStream reads.
 */
public class BufferedSaxResult extends SAXResult {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public BufferedSaxResult() {
        try {
            TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            // The encoding property sets the charset of the written bytes and also the one named
            // in the XML declaration.
            handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, Charset.defaultCharset().name());
            handler.setResult(new StreamResult(buffer));
            setHandler(handler);
            // Registering the handler as the lexical handler as well keeps comments and CDATA
            // sections in the output.
            setLexicalHandler(handler);
        } catch (TransformerConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call returns a new stream over a copy of whatever has been written up to that point.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(buffer.toByteArray());
    }
}
