/*
 * Base for parsers. open(ParserConfig, ...) stores the field mapping manager and name mapping,
 * builds a ParserFieldMapper from the config's rules, then passes the config properties to the
 * subclass open(Properties). parse removes unsupported charset entries from the parent metadata
 * before delegating to doParse, so subclasses only see charset names the JVM supports.
 * createSAXHandler reuses the mapper and name mapping stored by open, so it needs open to have run
 * first.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.common.MetadataPart;
import com.ibm.es.nuvo.configuration.FieldMappingManager;
import com.ibm.es.nuvo.parser.config.FieldMappingRule;
import com.ibm.es.nuvo.parser.config.ParserConfig;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractParser implements Parser {

    static private final String copyright = "Acme Software Confidential OCO Source Materials"
	    + " \u00A9 Copyright Acme Software 2006, 2012."
	    + "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

    protected static final String PARAM_CALL_BACK_PARSER = "fall.back.parser";

    protected static final String PARAM_PARSER_NAME = "parser.name";

    protected String fallBackParserName = null;

    protected String name = null;

    /**
     * Stays null when the config has no rules; createSAXHandler then passes null to SAXHandler.
     */
    private ParserFieldMapper mapper;

    private FieldMappingManager fieldMappingManager;

    private Map<String, String> nameMapping;

    public String getName() {
	return name;
    }

    protected abstract void open(Properties prop) throws ParserException;

    protected abstract FileCursor doParse(String id, Metadata parent,
					  ExtractedInputStream ein,
					  ParserHandler handler,
					  boolean isDocumentParent)
	throws ParserException;

    /**
     * The mapper is loaded before the subclass open runs, so a subclass that creates a SAX handler
     * during its own open already sees the mapper.
     */
    public void open(ParserConfig parserConfig, FieldMappingManager mgr, Map<String, String> ns) throws ParserException {
	this.fieldMappingManager = mgr;
        this.nameMapping = ns;
	loadMapper(parserConfig.getFieldMappingRules());
	this.open(parserConfig.getProperties());
    }

    /**
     * Final so every parser runs the charset check; a null parent skips both the check and fix.
     */
    public final FileCursor parse(String id, Metadata parent,
				  ExtractedInputStream ein,
				  ParserHandler handler,
				  boolean isDocumentParent)
	throws ParserException {
	if(parent != null) {
	    cleanse(parent);
	    parent.fix();
	}
	return doParse(id, parent, ein, handler, isDocumentParent);
    }

    /**
     * A null or empty rule list leaves any earlier mapper in place rather than clearing it.
     */
    private void loadMapper(List<FieldMappingRule> rules) {
        if(rules != null && rules.size() > 0) {
            ParserFieldMapper mapper = new ParserFieldMapper();
            for(FieldMappingRule rule : rules) {
                mapper.addRule(rule);
            }
            this.mapper = mapper;
        }
    }

    protected SAXHandler createSAXHandler() {
      return new SAXHandler(this.mapper, this.nameMapping);
    }

    /* check if values are OK, if not remove */
    private void cleanse(Metadata parent) {
	// Both CrawlerMetadata keys are checked independently; for example, Charset "UTF-8" is kept
	// while KnownCharset "x@y" is removed, since '@' makes the name illegal.
	MetadataPart part = parent
	    .getMetadataPart(Metadata.Type.CrawlerMetadata);
	String charset = part.get("Charset");
	if(charset != null) {

	    // Charset.isSupported throws IllegalCharsetNameException for a malformed name; isSupported
	    // below counts such a name as unsupported.
	    if(!isSupported(charset)) {
		part.remove("Charset");
	    }
	}
	charset = part.get("KnownCharset");
	if(charset != null && !isSupported(charset)) {
	    part.remove("KnownCharset");
	}
    }

    private static boolean isSupported(String charset) {
	try {
	    return Charset.isSupported(charset);
	} catch(IllegalCharsetNameException e) {
	    return false;
	}
    }
}
