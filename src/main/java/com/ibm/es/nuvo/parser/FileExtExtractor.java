/*
 * Parser stage that passes each document start down the chain, then adds a "fileext" segment
 * holding the extension taken from the URI. If no extension is found, it adds nothing.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.util.URLUtils;

class FileExtExtractor extends ParserStage {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	protected FileExtExtractor(ParserHandler handler) {
		super(handler);
	}

	@Override
	public void startDocument(String uri, Metadata meta) throws ParserException {
		super.startDocument(uri, meta);
		final String ext = URLUtils.getFileExtension(uri);
		if (ext != null) {
			super.addSegment(Segment.newSegment("fileext", ext, Flags.FLAG_PARAGRAPH | Flags.FLAG_FIELDEND));
		}
	}

}
