package com.ibm.es.nuvo.parser.transform.oi;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.AbstractParser;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.FileCursor;
import com.ibm.es.nuvo.parser.MalformedOutSideInFormatException;
import com.ibm.es.nuvo.parser.ParserConfigException;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.ParserIOException;
import com.ibm.es.nuvo.parser.SAXHandler;
import com.ibm.es.nuvo.parser.SAXHandlerException;
import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.parser.UnsupportedFormatException;
import com.ibm.es.nuvo.parser.XMLTagInfo;
import com.ibm.es.nuvo.parser.transform.TransformationException;
import com.ibm.es.nuvo.parser.transform.TransformationManager;
import com.ibm.es.nuvo.parser.transform.TransformationService;
import com.ibm.es.nuvo.util.transform.TransformedDocumentInputStream;

import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the documents that only the outside-in text extractor reads: the extractor (run by the
 * transformation service) turns a document into SearchML, whose elements the field mapping rules
 * of this parser map to fields. Without the transformation service the parser cannot be opened;
 * a document the extractor refuses is reported as an unsupported format.
 */
public class OutsideInParser extends AbstractParser {

	private static final String copyright = "Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Software 2006, 2012." +
		"   US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Acme Software.";

	private TransformationManager manager;

	private SAXHandler saxHandler;

	private SAXParser saxParser;

	@Override
	protected void open(Properties prop) throws ParserException {
		if (prop != null) {
			this.name = prop.getProperty(PARAM_PARSER_NAME);
			this.fallBackParserName = prop.getProperty(PARAM_CALL_BACK_PARSER);
		}
		try {
			// throws P2600E when the extractor is not enabled, and the registry then leaves this parser out
			manager = TransformationService.getManager();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The extractor output is parsed without loading external general or parameter
			// entities, so no file or URL named in it is read.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
		} catch (Exception e) {
			throw new ParserConfigException(e);
		}
		saxHandler = createSAXHandler();
	}

	@Override
	protected FileCursor doParse(String id, Metadata parent, ExtractedInputStream ein, final ParserHandler handler,
			boolean isDocumentParent) throws ParserException {
		// The extension from the parent metadata is passed to the transformation, and it is null
		// when there is no parent.
		String extension = parent != null ? parent.get("extension") : null;
		TransformedDocumentInputStream searchML = null;
		try {
			searchML = new TransformedDocumentInputStream(ein, Format.SEARCH_ML3.getName(), manager, id, extension);
			// The handler is shared by every call on this parser, so its URL, metadata and target
			// handler are set again for each document.
			saxHandler.setURL(id, null);
			saxHandler.setMetadata(parent);
			// a document inside another (e.g. a zip entry) adds its segments to the parent document
			saxHandler.setParserHandler(isDocumentParent ? handler : new ParserHandler() {
				// Start and end are dropped, so the parent's document is neither restarted nor
				// ended by a nested one.
				public void startDocument(String documentExtraInfo, Metadata metadata) {
				}

				public void endDocument() {
				}

				public void addSegment(Segment segment) throws ParserException {
					handler.addSegment(segment);
				}

				public void addXMLTagInfo(XMLTagInfo xmlTagInfo) throws ParserException {
					handler.addXMLTagInfo(xmlTagInfo);
				}
			});
			saxParser.parse(new InputSource(searchML), saxHandler);
			// The whole document goes to the handler in this one pass, so no cursor is returned.
			return null;
		} catch (TransformationException e) {
			// An error code from the extractor means it refused the document; other transformation
			// failures stay parser errors. The refusal reports the id decoded by base64ToString.
			if (e.isACause(OutsideInClientException.class)) {
				throw new UnsupportedFormatException(InyoUtil.base64ToString(id, "UTF-8"),
						parent != null ? parent.get("mime.type") : null);
			}
			throw new ParserException(id, e);
		} catch (SAXHandlerException e) {
			// Rethrows the handler's own ParserException unchanged, not as malformed extractor
			// output.
			throw e.getCause();
		} catch (SAXException e) {
			throw new MalformedOutSideInFormatException(InyoUtil.base64ToString(id, "UTF-8"), e);
		} catch (IOException e) {
			throw new ParserIOException(id, e);
		} finally {
			// The transformed stream is closed on every path, including failures.
			if (searchML != null) {
				searchML.close();
			}
		}
	}

	@Override
	public void close() throws ParserException {
	}

	@Override
	public void clean() throws ParserException {
	}

	@Override
	public String getFallBackParserName() {
		return fallBackParserName;
	}
}
