/*
 * Parser that accepts no documents: open, close and clean do nothing, and both name getters return
 * null. Every parse call throws UnsupportedFormatException naming the document and its best-known
 * MIME type.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.configuration.FieldMappingManager;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.config.ParserConfig;

import java.util.Map;

/**
 * This parser performs:
 * - nothing: it just throws an {@link UnsupportedFormatException}
 * 
 *
 */
public class NullParser implements Parser {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";
	
	@Override
	public void open(ParserConfig config, FieldMappingManager fmm, Map<String, String> nameMapping) {
		//do nothing
	}

	@Override
	public FileCursor parse(String uri, Metadata md, ExtractedInputStream is, ParserHandler handler, boolean isDocParent) 
			throws ParserException {
		// The MIME type comes from the first present key of mime.type, KnownContentType and
		// ContentType, checked in that order. If none is present it stays "unknown", and md must
		// not be null.
		String mimetype = "unknown";
		
		if (md.get("mime.type") != null)
			mimetype = md.get("mime.type");
		else if (md.get("KnownContentType") != null)
			mimetype = md.get("KnownContentType");
		else if (md.get("ContentType") != null)
			mimetype = md.get("ContentType");
		
		// The URI is decoded from base64 as UTF-8 before it is reported, and no FileCursor is ever
		// returned.
		throw new UnsupportedFormatException(InyoUtil.base64ToString(uri, "UTF-8"), mimetype);	
	}

	@Override
	public void close() throws ParserException {
	}

	@Override
	public String getFallBackParserName() {
		return null;
	}

	@Override
	public void clean() throws ParserException {
	}

	@Override
	public String getName() {
		return null;
	}
	
}
