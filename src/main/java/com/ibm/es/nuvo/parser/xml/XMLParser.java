/*
 * Turns XML input into parser events by driving a SAX parser with a NativeXMLSAXHandler. open
 * builds one handler and one SAX parser per instance and registers the handler as content handler
 * and entity resolver, so open must run before any parseText or clean call. Each parseText call
 * resets the handler for the new document and copies the charset into the metadata. It then either
 * parses the input or, when there is no data, only starts an empty document. The SAX factory is
 * static and shared by all instances under a lock; it is created lazily and dropped by
 * releaseStaticResources.
 */
package com.ibm.es.nuvo.parser.xml;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.AbstractTextParser;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.FileCursor;
import com.ibm.es.nuvo.parser.MalformedEncodingException;
import com.ibm.es.nuvo.parser.MalformedXMLFormatException;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.ParserIOException;
import com.ibm.es.nuvo.util.StringUtils;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser extends AbstractTextParser {
    //Flag to enable or disable if this parser will search for Date in datafields. This field needs to be accessed using setter method.
    private boolean enableXMLDateSearch = true;
    /**
     * Written as the doctype entry into the metadata of every document this parser handles.
     */
    private static final String CONTENT_TYPE = "text/xml";

    /**
     * Reused for every document this instance parses, so concurrent parseText calls on one
     * instance would share its per-document state.
     */
    private NativeXMLSAXHandler saxHandler;
    private SAXParser saxParser;

    @Override
    public void open(Properties properties) {
        try {
            super.open(properties);

            saxHandler = new NativeXMLSAXHandler(properties);
            saxParser = newSAXParser();

            // The handler also acts as entity resolver, so entity lookups made by the reader go
            // through it.
            saxParser.getXMLReader().setContentHandler(saxHandler);
            saxParser.getXMLReader().setEntityResolver(saxHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null on every path; all results reach the caller through the handler and the
     * ParserHandler set on it.
     */
    public FileCursor parseText(String uri, Metadata metadata, InputSource input, ParserHandler parserHandler, boolean isDocParent) throws ParserException {        
        String url = null, charSet = null, knownCharSet = null;
        if (metadata != null) {
            metadata.set("doctype", CONTENT_TYPE);
            url = metadata.get("URL");
            charSet = metadata.get("Charset");
            knownCharSet = metadata.get("KnownCharset");
        }
        // if original URL wasn't provided in metadata bag then use URI.
        if (StringUtils.noData(url)) {
            url = uri;
        }

        // Must come before parsing, because it resets the handler with this document's uri, url,
        // metadata and date-search flag.
        saxHandler.newDocument(uri, url, metadata, isDocParent, enableXMLDateSearch);
        saxHandler.setParserHandler(parserHandler);

        try {
            // knownCharSet and charSet can only be non-empty when metadata was non-null, so these
            // set calls never run on null metadata. For example, KnownCharset UTF-8 with Charset
            // ISO-8859-1 gives charset UTF-8.
            if (!StringUtils.noData(knownCharSet)) {
                // the known charset takes precedence over the detected one
                metadata.set("charset", knownCharSet);
            }
            else if (!StringUtils.noData(charSet)) {
                metadata.set("charset", charSet);
            }

            // parse only when there is data; otherwise just start an empty document
            if ((input != null) && (input.getByteStream() != null
                    ? input.getByteStream().available() > 0 : input.getCharacterStream() != null)) {
                saxParser.parse(input, saxHandler);
            }
            else {
                saxHandler.startDocument();
            }
            
            return null;
        }
        catch (CharConversionException e) {
            throw new MalformedEncodingException(uri, e);
        }
        catch (IOException e) {
            throw new ParserIOException(uri, e);
        }
        catch (NativeSAXHandlerException e) {
            // Rethrows the handler's wrapped cause directly, so an error raised by the handler
            // keeps its own type instead of being reported as malformed XML.
            throw e.getCause();
        }
        catch (SAXException e) {
            // Only this message converts the uri through InyoUtil.base64ToString; the other
            // exceptions get uri as it was passed.
            throw new MalformedXMLFormatException(InyoUtil.base64ToString(uri, "UTF-8"), e);
        }
        catch (Throwable e) {
            throw new ParserException(uri, e);
        }
    }
    
    /**
     * A non-null Reader takes the character-stream branch of the data check and is parsed even
     * when empty; a null Reader leads to startDocument only.
     */
    public FileCursor parseText(String uri, Metadata metadata, Reader input, ParserHandler parserHandler, boolean isDocParent) throws ParserException {    
        return parseText(uri, metadata, new InputSource(input), parserHandler, isDocParent);
    }    
    
    @Override
    public FileCursor parseText(String uri, Metadata metadata, ExtractedInputStream input, ParserHandler parserHandler, boolean isDocParent, String detectedCharset) throws ParserException {
        String url = null, charSet = null, knownCharSet = null;
        if (metadata != null) {
            metadata.set("doctype", CONTENT_TYPE);
            url = metadata.get("URL");
            charSet = metadata.get("Charset");
            knownCharSet = metadata.get("KnownCharset");
        }
        // If original URL wasn't provided made sure to add from URI.
        if (StringUtils.noData(url)) {
            url = uri;
        }               

        saxHandler.newDocument(uri, url, metadata, isDocParent, enableXMLDateSearch);
        saxHandler.setParserHandler(parserHandler);

        try {
            if (!StringUtils.noData(knownCharSet)) {
                metadata.set("charset", knownCharSet);
            }
            else if (!StringUtils.noData(charSet)) {
                metadata.set("charset", charSet);
            }

            if ((input != null) && (input.available() > 0)) {
                saxParser.parse(input, saxHandler);
            }
            else {
                saxHandler.startDocument();
            }
        
            return null;
        }
        catch (CharConversionException e) {
            throw new MalformedEncodingException(uri, e);
        }
        catch (IOException e) {
            throw new ParserIOException(uri, e);
        }
        catch (NativeSAXHandlerException e) {
            throw e.getCause();
        }
        catch (SAXException e) {
            throw new MalformedXMLFormatException(InyoUtil.base64ToString(uri, "UTF-8"), e);
        }
        catch (Throwable e) {
            throw new ParserException(uri, e);
        }
    }
 
    @Override
    public void close() {
    }
        
    /**
     * The next newSAXParser call builds and configures a new factory; parsers created earlier are
     * not affected.
     */
    public static void releaseStaticResources() {
        synchronized (saxParserFactoryLock) {
            saxParserFactory = null;
        }
    }
    
    /**
     * Both creating the factory and calling newSAXParser happen under saxParserFactoryLock, so
     * threads never use the shared factory at the same time.
     */
    private static SAXParser newSAXParser() throws Exception {
        try {
            SAXParser parser;
            synchronized (saxParserFactoryLock) {
                if (saxParserFactory == null) {
                    saxParserFactory = SAXParserFactory.newInstance();
                    // These settings must be made before newSAXParser and then apply to every
                    // parser later created from this factory.
                    saxParserFactory.setNamespaceAware(true);
                    // do not resolve external entities
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                parser = saxParserFactory.newSAXParser();
            }        
            return parser;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing, so the failure reaches open.
            throw e;
        }
    }
    
    static private SAXParserFactory saxParserFactory = null;
    static private Object saxParserFactoryLock = new Object();

    @Override
	public String getFallBackParserName() {
		return null;
	}

	@Override
	public void clean() throws ParserException {
		saxHandler.clean();
	}
	
	public void setEnableXMLDateSearch(boolean enableXMLDateSearch) {
		this.enableXMLDateSearch = enableXMLDateSearch;
	}    
}
