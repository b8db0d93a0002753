package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.configuration.FieldMappingManager;
import com.ibm.es.nuvo.parser.config.ParserConfig;

import java.io.IOException;
import java.util.Map;

/**
 * A Parser performs the following operations:
 * (1) open (2) parse (as many times) (3) close (4) clean
 * 
 * Such sequence is managed by the {@link InyoParser}.
 * It is expected that different document formats are managed by different parsers.
 * A common output is produced that can be processed by the Inyo Indexer, which
 * is expected to be common to all the different document formats. There are two
 * main processing stages inside Inyo Parsers: (a) extraction, i.e. document
 * content is made available (and also its metadata) for its future processing; 
 * (b) transformation, i.e. output produced by (a) is transformed into a data 
 * structure that can be directly consumed by the Inyo Indexer.
 * 
 */
public interface Parser {
	
	/**
	 * Open the {@link Parser} and perform initializations such as loading configuration items.
	 * Throws a {@link ParserConfigException} if the configuration can not be read.
	 * @param config
	 * @param fmm
	 * @param nameMapping optional, can be null
	 * @throws ParserException 
	 */
	public void open(ParserConfig config, FieldMappingManager fmm, Map<String, String> nameMapping) throws ParserException;

	/**
	 * Parse a document. Implementations should throw exceptions deriving from the class {@link ParserException}
	 * which will be caught by {@link InyoParser}. 
	 * @param uri
	 * @param md
	 * @param is
	 * @param handler
	 * @param isDocAttachment
     * @return FileCursor. A non-null file cursor is returned whenever we pick the compressed archive and
     *         we know the handling needs to be done from that file cursor represenatation
	 * @throws IOException
	 * @throws ParserException
	 */
	public FileCursor parse(String uri, Metadata md, ExtractedInputStream is, ParserHandler handler, boolean isDocAttachment) throws ParserException, IOException;

	/**
	 * Close the parser.
	 * A {@link Parser} should throw a {@link ParserConfigException} if the configuration cannot be properly managed.
	 * @throws ParserException
	 */
	public void close() throws ParserException;

	/**
	 * Called (maybe, some times) after parsing a document to release caches and other resources.
	 * There is not guarantee this function will be called by {@link InyoParser} at any point in time.
	 * Once called, it will never be called again, until InyoParser is open again and parse runs once more.
	 * @throws ParserException
	 */
	public void clean() throws ParserException;
	
	/**
	 * @return fall back parser name if present in the configuration
	 */
	public String getFallBackParserName();
	
	/**
	 * May return null, as NullParser does.
	 */
	public String getName();

}
