package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.common.MetadataPart;

import java.util.Map;

/**
 * Extracts the Metadata (e.g. in {@link Metadata.Type#IndexingMetadata}) of {@link com.ibm.es.nuvo.common.Metadata}
 * as {@link com.ibm.es.nuvo.parser.Segment} elements suitable for the Inyo Indexer.
 *
 */
class MetadataExtractor extends ParserStage {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	/**
	 * 
	 * @param handler
	 */
	MetadataExtractor(ParserHandler handler) {
		super(handler);
	}

	@Override
	public void startDocument(String uri, Metadata metadata) throws ParserException {
		super.startDocument(uri, metadata);
		// Without metadata no segments are added. Only the IndexingMetadata part is extracted.
		if (metadata != null) {
			addIndexedMetadataPart(metadata.getMetadataPart(Metadata.Type.IndexingMetadata),
					Metadata.Type.IndexingMetadata);
		}
	}

	/**
	 * adds all the entries of the given metadata part as segments
	 * @param metadata
	 * @param type 
	 * @throws ParserException
	 */
	private void addIndexedMetadataPart(MetadataPart metadata, Metadata.Type type) throws ParserException {
		// field end flag combined with base type 3
		int flags = (Flags.FLAG_FIELDEND | 3);

		for (Map.Entry<String, MetadataPart.Value> entry : metadata.keyValues()) {
			addSegment(Segment.newSegment(entry.getKey(), entry.getValue().toString(),
					entry.getValue().getNumericValue(), flags));
		}
	}

	/**
	 * adds all the entries of the given metadata part as segments; crawler
	 * fields are also marked for the summary.
	 * @param metadata
	 * @param type 
	 * @throws ParserException
	 */
	private void addMetadataPart(MetadataPart metadata, Metadata.Type type) throws ParserException {
		int flags = Flags.FLAG_PARAGRAPH | Flags.FLAG_FIELDEND;
		if (Metadata.Type.CrawlerFields == type) {
			flags |= Flags.FLAG_IN_SUMMARY;
		}
		for (Map.Entry<String, MetadataPart.Value> entry : metadata.keyValues()) {
			addSegment(Segment.newSegment(entry.getKey(), entry.getValue().toString(),
					entry.getValue().getNumericValue(), flags));
		}
	}

}
