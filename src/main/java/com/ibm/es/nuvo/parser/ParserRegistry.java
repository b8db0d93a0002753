/*
 * Routes each incoming document to a parser and lends out pooled parser instances. The constructor
 * reads the parser-service configuration string and probes each configured parser class. It then
 * builds a ParserPool per usable parser id and fills a mime-type-to-id table, and also tries to
 * register a pool for the empty parser. acquire and acquireFallBackParser choose an id from
 * metadata, the filename extension or content sniffing (getParserId), take an instance from the
 * matching pool and record it in borrowedParsers; release uses that record to return the instance
 * to its own pool. dispose closes idle instances and empties the tables, and wrap builds the
 * handler chain that parser output passes through.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.configuration.FieldMappingManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.normalizer.MimetypeNormalizer;
import com.ibm.es.nuvo.parser.binary.PatternFinder;
import com.ibm.es.nuvo.parser.config.FieldMappingRule;
import com.ibm.es.nuvo.parser.config.ParserConfig;
import com.ibm.es.nuvo.parser.config.ParserServiceConfig;
import com.ibm.es.nuvo.parser.config.ParserServiceConfigFactory;
import com.ibm.es.nuvo.parser.config.ParserServiceConfigLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Proxy for a set of Parsers that can be utilized as a resource pool
 *
 */
public class ParserRegistry  {
    private final static String copyright =
        "Example Corp Confidential OCO Source Materials \u00A9 Copyright Example Corp. 2006, 2012.   " +
        "US Government Users Restricted Rights - Use, duplication or " +
        "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static String s_className = ParserRegistry.class.getName();

    /** The logger for this class */
    private static final Logger s_logger = Logger.getLogger(s_className);

    public static final String STELLENT_PARSER = "stellent";
    /**
     * Registry key of the pool used when the input stream is null; acquire picks it before any
     * detection runs.
     */
    private static final String EMPTY_PARSER_ID = "_empty";
    /**
     * Configuration for the empty parser: only getClassName returns a value. Because getProperties
     * returns null, the pool built from it keeps the default size and wait, and its setters do
     * nothing.
     */
    private static final ParserConfig EMPTY_PARSER_CONFIG = new ParserConfig() {

        public void addMimeType(String mimeType) {
            return;
        }

        public String getClassName() {
            return com.ibm.es.nuvo.parser.EmptyParser.class.getName();
        }

        public List<FieldMappingRule> getFieldMappingRules() {
            return null;
        }

        public Set<String> getMimeTypes() {
            return null;
        }

        public Properties getProperties() {
            return null;
        }

        public void setFieldMappingRules(List<FieldMappingRule> rules) {
            return;
        }

    };
    
    private ParserServiceConfig  config;

    /**
     * Parser id to its pool. It holds only the configured ids whose class could be instantiated
     * and whose first instance opened, plus the empty-parser pool.
     */
    private Map<String, ParserPool> parsers = new HashMap<String, ParserPool> ();
    /**
     * Mime type to parser id. When several configurations list the same mime type, it maps to
     * whichever was iterated last, since each put replaces the earlier id.
     */
    private Map<String, String> mimeMaps;
    /**
     * Id used when detection yields no id. It stays null if the configuration names none, and in
     * that case acquire returns null.
     */
    private String defaultParser;
    /**
     * Each lent-out instance mapped to the pool id it came from, so release can return it to the
     * right pool. It is read and written only inside blocks synchronized on this map itself.
     */
    private Map<Parser, String> borrowedParsers = new HashMap<Parser, String> ();
    /**
     * The size limits are read once from the collection properties in the constructor; maxTxtSize
     * also bounds the LargeTextTruncater stage that wrap builds.
     */
    private int maxTxtSize;
    private int maxXmlSize;
    private int maxBinSize;

    /**
     * One manager shared by every parser that any pool opens, passed to each parser's open call
     * together with nameMappings.
     */
    private FieldMappingManager fieldMappingManager;
    private Map<String, String> nameMappings;

    private AllCollectionProperties configProps;

    /**
     * Get a String representing this information
     * @param increment What to append to lead each information row with.
     */
    private static final String FORMAT_SPACING = "%-20s %-20s %-20s %-20s %-20s";
    /**
     * Builds a header row plus one row per pool, each line prefixed by increment and each column
     * left-justified to 20 characters. "Number in Use" is count minus idle instances: a pool that
     * has opened 3 parsers with 1 waiting in its list shows 2. Pool fields are read without taking
     * the pool's lock.
     */
    public String getString(String increment) {
        StringBuilder sb = new StringBuilder();

        sb.append(increment + String.format(FORMAT_SPACING, "Parser Type", "Maximum Size", "Maximum Wait (ms)",
                                            "Current Size", "Number in Use"));
        sb.append( '\n');

        Set<String> parserNames = parsers.keySet();
        Iterator<String> _iterator = parserNames.iterator();
        while (_iterator.hasNext()) {
            String pName = _iterator.next();
            if ( pName != null ) {
                ParserPool pp = parsers.get(pName);
                sb.append(increment + String.format(FORMAT_SPACING, pName, pp.maxSize, pp.maxWait, pp.count, pp.count - pp.parsers.size()));
                sb.append( '\n');
            }
        }

        return sb.toString();
    }

    /**
     * Get the parser that this mime type would map to.
     *
     * @param mime
     * @return the name of the parser, null if there is no parser for this mime type.
     */
    public String getParserFromMime(String mime) {
        // Plain table lookup with no normalization, so the mime type must match a configured key
        // exactly; an unmapped type gives null.
        return mimeMaps.get(mime);
    }

    /**
     * A parser whose class cannot be instantiated, or whose first instance fails to open, is left
     * out of both parsers and mimeMaps. Its mime types therefore resolve to nothing rather than to
     * a broken pool.
     */
    public ParserRegistry(String collectionID, String registrystring)
            throws ExtendedException {

        ParserServiceConfigLoader loader;
        InputStream isParserConf = null;

        loader = ParserServiceConfigFactory.getLoader();

        try {
            // The loader receives the UTF-8 bytes of the registry string as a stream.
            isParserConf = new ByteArrayInputStream(registrystring.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // should never happen
        }

        config = loader.load(isParserConf);

        // obtain configured maximum sizes for search text
        configProps = CFG.Collection(new File(collectionID));

        // The text, XML and binary limits come from the collection named by collectionID, not from
        // the parser configuration.
        this.maxTxtSize = configProps.getMaxTextSize();
        this.maxXmlSize = configProps.getMaxXmlTextSize();
        this.maxBinSize = configProps.getMaxBinaryTextSize();

        mimeMaps = new HashMap<String, String>();

        fieldMappingManager = new FieldMappingManager();
        // These mappings are handed to every parser's open together with fieldMappingManager.
        nameMappings = config.getFieldMappings();

        // create the real parsers
        Iterator<Map.Entry<String, ParserConfig>> itsParser;
        itsParser = config.getParserConfigurations().entrySet().iterator();
        while (itsParser.hasNext()) {
            Map.Entry<String, ParserConfig> entry = itsParser.next();
            String id = entry.getKey();
            ParserConfig cpc = entry.getValue();

            // just test to be sure if we can create the parser instance
            String clazz = cpc.getClassName();
            // Probe instance only: it is discarded, and the pool opens its own instance. A class
            // that fails reflection (missing, no usable no-arg constructor, or throwing) is
            // skipped without any log entry.
            Parser parser = newParser(clazz);
            if (parser == null)
                continue;

            try {
                // The pool is registered only after its first instance has opened; a
                // ParserException thrown here skips both the put and the mime mapping below.
                ParserPool pool = new ParserPool(cpc);
                parsers.put(id, pool);
                
                Iterator<String> itsMimes = cpc.getMimeTypes().iterator();
                while (itsMimes.hasNext()) {
                    String mime = itsMimes.next();
                    mimeMaps.put(mime, id);
                }
            } catch (ParserException pe) {
                // check the cause if the parser transformation service is not available
                if(pe.isACause("P2600E.TRANSFORMATION_SERVICE_NOTAVAILABLE_ERROR"))
                {
                    // An unavailable transformation service is logged as a warning and any other
                    // failure as severe; in both cases the id stays unregistered.
                    s_logger.log(Level.WARNING, pe.getFormattedText(true));
                    continue;
                }
                else
                {
                    s_logger.log(Level.SEVERE, pe.getFormattedText(true));
                }
            } // pe
        }

        // register empty parser
        try {
            // Put after the configured parsers, so this reserved id replaces any configured entry
            // with the same key.
            parsers.put(EMPTY_PARSER_ID, new ParserPool(EMPTY_PARSER_CONFIG));
        } catch (ParserException pe) {
            s_logger.log(Level.SEVERE, pe.getFormattedText(true));
        }

        // find out if default parser exist
        if (config.getDefaultParserName() != null)
            defaultParser = config.getDefaultParserName();

        // zip archives mapped to the terminator parser are handled by the stellent parser instead
        final String ZIP_MIME_TYPE = "application/zip";
        // Zip archives whose configured id is terminator are redirected to the id stellent.
        // getParserId still returns that id only when a stellent pool is registered.
        String parserNameForZIP = mimeMaps.get(ZIP_MIME_TYPE);
        if(parserNameForZIP!= null && parserNameForZIP.equals("terminator"))
            mimeMaps.put(ZIP_MIME_TYPE, "stellent");
    }

    public Parser acquire(String filename, Metadata metadata, InputStream wrappedIstream) {
        // Wraps the raw stream in the type the detection code reads from, then delegates.
        ExtractedInputStream eis = new ExtractedInputStream(wrappedIstream);
        return acquire(filename,metadata, eis);
    }
    
    /**
     * Chooses an id in this order: the empty parser for a null stream, then detection from the
     * metadata keys, then detection as unknown content when there is no metadata, and finally
     * defaultParser. It returns null if no id results, the pool is missing, or the pool times out.
     */
    public Parser acquire(String filename, Metadata metadata, ExtractedInputStream istream ) {
        String id;

        if (istream == null) {
            id = EMPTY_PARSER_ID;
        }
        else if(null != metadata)
        {
            // Detection may rewrite metadata entries such as mime.type, KnownContentType and
            // KnownCharset, so callers see the detected values after this call.
            id = getParserId(filename, metadata.get("ContentType"),
                    metadata.get("KnownContentType"),
                    metadata.get("mime.type"),
                    metadata.get("extension"),
                    metadata, istream);
        }
        else
        {
            //unknown type parser is used for handling metadata.
            id = getParserId(filename,null,
                    ContentTypes.getContentTypeasString( ContentTypes.ContentType.UNKNOWN),
                    null, null, metadata, istream);
        }
        if (id == null) {
            id = defaultParser;
        }

        if (id != null) {

            if (s_logger.isLoggable(Level.FINE))
            {
                Message msg = new Message("G0002I.TRACE_MESSAGE");
                // filename holds a base64-encoded uri, which is decoded only for the trace text.
                msg.addArgument("uri=" + InyoUtil.base64ToString(filename, "UTF-8") + " acquired parser id =" + id);
                s_logger.log(Level.FINE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            }

            return acquireParser(id);
        }
        return null;
    }

    // try to detect the parser by specified mime type, or the content of the incoming stream
    public Parser acquireFallBackParser(String filename, Metadata metadata, ExtractedInputStream input, String fallBackParser_id) {
        // Re-detects a mime type much like the binary branch of getParserId, but takes the
        // extension from the filename. A detected, mapped and registered id is used only when
        // fallBackParser_id is null; a non-null fallBackParser_id is used as given. metadata must
        // be non-null, since mime.type is read from it first.
        String paser_id = null;
        String mimetype = metadata.get("mime.type");

        // 1st get from mime type, if exists
        String usedMime = null;
        if (mimetype != null && mimetype.length() != 0)
            usedMime = mimetype;

        if (usedMime == null || usedMime.length() == 0) {
            // try to get mime type from extension
            if (filename != null) {
                int index = filename.lastIndexOf('.');
                String ext;
                // The extension keeps its dot and is lower-cased, so report.PDF gives .pdf. With
                // no dot, or a dot only at index 0 as in .profile, the extension is just a dot,
                // which is still passed to the normalizer.
                ext = (index > 0) ? filename.substring(index).toLowerCase() : ".";
                String mime = MimetypeNormalizer.normalize(ext);
                if (mime != null)
                    usedMime = mime;
            }
        }

        // try to normalize specified mime type
        if ((usedMime == null || usedMime.length() == 0) && mimetype != null) {
            // Reached with a non-null mime.type only when it was empty and the extension gave
            // nothing; if normalizing yields nothing, the raw value is kept.
            usedMime = MimetypeNormalizer.normalize(mimetype);

            if (usedMime == null || usedMime.length() == 0)
                usedMime = mimetype;
        }

        // ok, let's try to detect the document
        if (usedMime == null || (usedMime != null && usedMime.equals("unknown"))) {
            try {

                // Content sniffing is the last resort, used when no type was found or the type is
                // the literal unknown. An I/O or recognition failure is logged and leaves usedMime
                // unchanged.
                com.ibm.es.nuvo.parser.binary.BinaryRecognizer recognizer = new com.ibm.es.nuvo.parser.binary.BinaryRecognizer(input,null);
                com.ibm.es.nuvo.parser.binary.BinaryRecognizer.MimeTypeResult result = recognizer.determineMimeType();
                usedMime = result.getRecognizedMimeType();

            }  catch (java.io.IOException e) {
                s_logger.warning(e.getMessage());

            } catch (ExtendedException e) {
                s_logger.warning(e.getMessage());
            }
        }

        // Only a type present in mimeMaps is written back to mime.type. For text/html, a leading
        // CDATA wrapper is skipped before parsing.
        if(usedMime != null && mimeMaps.containsKey(usedMime))
        {
            // cleanup cdata tag for html parsing
            if(usedMime.equalsIgnoreCase("text/html"))
                cleanupCdataHtml(input);
            metadata.set("mime.type", usedMime);
            String pid = mimeMaps.get(usedMime);
            if(pid != null && parsers.containsKey(pid))
                paser_id = pid;

        }

        if(null != paser_id && null == fallBackParser_id)
        {
            fallBackParser_id = paser_id;
        }

        // With both ids null, or an unregistered id, there is no pool and null is returned.
        ParserPool pool = parsers.get(fallBackParser_id);
        if (pool != null) {
            // try to acquire parser instance from the pool member
            Parser parser = pool.acquire();
            if (parser != null) {
                // Recorded under the id actually used, so release returns the instance to the same
                // pool.
                synchronized (borrowedParsers) {
                    borrowedParsers.put(parser, fallBackParser_id);
                }
                return parser;
            }
        }
        return null;
    }

    /**
     * Looks up the pool by exact id and lends one instance. It returns null if the id is
     * unregistered or the pool yields no instance within its wait limit.
     */
    public Parser acquireParser(String id) {
        ParserPool pool = parsers.get(id);
        if (pool != null) {
            // try to acquire parser instance from the pool member
            Parser parser = pool.acquire();
            if (parser != null) {
                synchronized (borrowedParsers) {
                    borrowedParsers.put(parser, id);
                }
                return parser;
            }
        }
        return null;
    }

    static String PREFIX_CDATA      = "<![cdata[";
    /**
     * PREFIX_CDATA is 9 characters and PREFIX_CDATA_HTML is 14, which is the number of bytes read
     * for the test.
     */
    static String PREFIX_CDATA_HTML = PREFIX_CDATA + "<html";
    // ParserRegistry.cleanupCdataHtml()
    //
    //  Work around which is sometimes necessary for
    //  documents which contain html surrounded by CDATA tags.
    //  If we find html within CDATA tags, we skip the CDATA
    //  prefix.
    //
    private static void cleanupCdataHtml(InputStream input)
    {
        // Reads up to 14 bytes. A read that returns fewer, even when more data exists, skips the
        // check.
        byte[] buf = new byte[PREFIX_CDATA_HTML.length()];
        try {
            int numRead = input.read(buf);
            // Rewinds to the stream's mark so that both this check and the later parse start from
            // the same byte.
            input.reset(); // point back at beginning for next read
            if (numRead == PREFIX_CDATA_HTML.length()) { // check if have tag
                PatternFinder cdataPrefixFinder = new PatternFinder();
                cdataPrefixFinder.parse(buf,PREFIX_CDATA_HTML);
                // On a match, the 9-byte CDATA opener is skipped so the parser starts at <html.
                // The new mark makes later resets return there instead of to the CDATA; the mark
                // limit is the number of bytes available at that moment.
                if (cdataPrefixFinder.isMatch()) {
                    // skip the CDATA prefix
                    input.skip(PREFIX_CDATA.length());

                    // now, tell input that this is the new beginning
                    input.mark( input.available() );
                }
            }
        }
        catch(IOException e) {
            s_logger.warning(e.getMessage());
        }
    }



    /**
     * Resolves a parser id from the content-type metadata; a non-blank known content type wins,
     * otherwise ContentType is used. Binary content derives a mime type from metadata, then the
     * extension, then sniffing. Unknown content does the same without mime sniffing and then falls
     * back to a text-versus-binary test. Any other content type is itself looked up as a mime key.
     * The result is null when nothing maps to a registered pool.
     */
    private String getParserId(String filename, String contentType, String knownContentType, String mimetype,
            String extension, Metadata metadata, ExtractedInputStream input) {

        if (s_logger.isLoggable(Level.FINE))
        {
            Message msg = new Message("G0002I.TRACE_MESSAGE");
            msg.addArgument("uri=" + InyoUtil.base64ToString(filename, "UTF-8") + " " + metadata + "contentType=" + contentType + " knownContentType=" + knownContentType + " mimetype=" + mimetype);
            s_logger.logp(Level.FINE,s_className, "getParserId", msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
        }

        // 1st. check from the known content type metadata
        String usedContentType = null;
        if (knownContentType != null && !knownContentType.trim().equals("")) {
            usedContentType = knownContentType;
        }

        // 2nd check from registered mime type if known content type is
        // not available
        if (usedContentType == null || (usedContentType.equals("") && contentType != null)) {
            usedContentType = contentType;
        }

        if (ContentTypes.getContentTypeasString(ContentTypes.ContentType.BINARY).equals(usedContentType)) {
            String usedMime = null;

            // 1st get  from mime type, if exists
            if (mimetype != null && mimetype.length() != 0) {
                usedMime = mimetype;
            }

            // 2nd: try to get mime type from extension
            if ((usedMime == null || usedMime.length() == 0 || usedMime.equals("unknown")) && extension != null) {
                // The extension is tried before mime.type is normalized, and a usable result also
                // replaces a mime.type of unknown.
                String mime = MimetypeNormalizer.normalize(extension);
                if (mime != null)
                    usedMime = mime;
            }

            // 3rd: try to normalize specified mime type
            if ((usedMime == null || usedMime.length() == 0) && mimetype != null) {
                usedMime = MimetypeNormalizer.normalize(mimetype);

                if (usedMime == null || usedMime.length() == 0)
                    usedMime = mimetype;
            }

            // last ok, let's try to detect the document
            if (usedMime == null || (usedMime != null && usedMime.equals("unknown"))) {
                try {

                    com.ibm.es.nuvo.parser.binary.BinaryRecognizer recognizer = new com.ibm.es.nuvo.parser.binary.BinaryRecognizer(input,null);
                    com.ibm.es.nuvo.parser.binary.BinaryRecognizer.MimeTypeResult result = recognizer.determineMimeType();
                    usedMime = result.getRecognizedMimeType();

                }  catch (java.io.IOException e) {
                    s_logger.warning(e.getMessage());

                } catch (ExtendedException e) {
                    s_logger.warning(e.getMessage());
                }
            }

            // A type that is mapped but whose id has no pool still updates mime.type, then falls
            // through to the final null.
            if (usedMime != null && mimeMaps.containsKey(usedMime)) {
                // cleanup cdata tag for html parsing
                if (usedMime.equalsIgnoreCase("text/html"))
                    cleanupCdataHtml(input);

                String pid = mimeMaps.get(usedMime);

                // fix the metadata
                metadata.set("mime.type", usedMime);
                
                if (pid != null && parsers.containsKey(pid))
                    return pid;
            }

        } else if (ContentTypes.getContentTypeasString(ContentTypes.ContentType.UNKNOWN).equals(usedContentType)) {
            String usedMime = null;

            // 1st get  from mime type, if exists
            if (mimetype != null && mimetype.length() != 0) {
                usedMime = mimetype;
            }

            if ((usedMime == null || usedMime.length() == 0 || usedMime.equals("unknown")) && extension != null) {
                String mime = MimetypeNormalizer.normalize(extension);
                if (mime != null)
                    usedMime = mime;
            }

            if ((usedMime == null || usedMime.length() == 0) && mimetype != null) {
                // 2nd try to normalize specified mime type
                usedMime = MimetypeNormalizer.normalize(mimetype);

                if (usedMime == null || usedMime.length() == 0)
                    usedMime = mimetype;
            }

            // A mapped type also rewrites KnownContentType: text/plain becomes plain text and
            // every other mapped type becomes binary. This happens even when the id has no pool
            // and the code goes on to the content test.
            if (usedMime != null && mimeMaps.containsKey(usedMime)) {
                // cleanup cdata tag for html parsing
                if (usedMime.equalsIgnoreCase("text/html"))
                    cleanupCdataHtml(input);

                // fix KCT and metadata
                metadata.set("mime.type", usedMime);
                String pid = mimeMaps.get(usedMime);
                if ( usedMime.equals("text/plain") )
                {
                    metadata.set("KnownContentType",ContentTypes.getContentTypeasString( ContentTypes.ContentType.PlainText ));
                }
                else // not plain text
                {
                    metadata.set("KnownContentType",ContentTypes.getContentTypeasString( ContentTypes.ContentType.BINARY ));
                }
                if (pid != null && parsers.containsKey(pid))
                    return pid;
            }

            // 3rd let use document recognizer to detect whether document is really text doc or not

            try {

                // The content test decides text versus binary without regard to earlier types; it
                // runs only when no mapped type resolved to a registered pool.
                com.ibm.es.nuvo.parser.binary.BinaryRecognizer recognizer = new com.ibm.es.nuvo.parser.binary.BinaryRecognizer(input,null);
                com.ibm.es.nuvo.parser.binary.BinaryRecognizer.ContentTypeResult result = recognizer.determineContent();

                // Binary content uses the recognized mime type if it maps to a registered pool,
                // otherwise defaultParser directly, which may be null.
                if (result != null && result.isBinary()) {

                    if (s_logger.isLoggable(Level.FINE))
                    {
                        Message msg = new Message("G0002I.TRACE_MESSAGE");
                        msg.addArgument("Document ID [" + InyoUtil.base64ToString(filename,"UTF-8") + "] determined as binary, comments=[" + result.getComments().toString() + "]");
                        s_logger.logp(Level.FINE,s_className, "getParserId", msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                    }

                    // change the metadata
                    String recognizedMimeType = result.getRecognizedMimeType();
                    if (metadata != null) {
                        metadata.set("mime.type", recognizedMimeType);
                        metadata.set("KnownContentType",ContentTypes.getContentTypeasString( ContentTypes.ContentType.BINARY ));
                    }
                    
                    if (recognizedMimeType != null && mimeMaps.containsKey(recognizedMimeType)) {
                        // cleanup cdata tag for html parsing
                        if (recognizedMimeType.equalsIgnoreCase("text/html"))
                            cleanupCdataHtml(input);

                        String pid = mimeMaps.get(recognizedMimeType);
                        if (pid != null && parsers.containsKey(pid))
                            return pid;
                    } // else use default parser
                    return defaultParser;
                }
                else {
                    if (s_logger.isLoggable(Level.FINE))
                    {
                        Message msg = new Message("G0002I.TRACE_MESSAGE");
                        msg.addArgument("Document ID [" + InyoUtil.base64ToString(filename,"UTF-8") + "] determined as textual suggested encoding=" + result.getEncoding() + ", comments=[" + result.getComments().toString() + "]");
                        s_logger.logp(Level.FINE,s_className, "getParserId", msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                    }
                    // Textual content goes to whatever id plain text maps to, and the detected
                    // encoding is stored as KnownCharset for that parser.
                    String pid = mimeMaps.get(ContentTypes.getContentTypeasString( ContentTypes.ContentType.PlainText ));

                    // change the metadata
                    if (metadata != null) {
                        metadata.set("KnownContentType",ContentTypes.getContentTypeasString( ContentTypes.ContentType.PlainText ));
                        metadata.set("KnownCharset", result.getEncoding());
                    }

                    if (pid != null && parsers.containsKey(pid))
                            return pid;
                    // With no plain-text pool the result is null, and acquire then substitutes
                    // defaultParser.
                    return null;
                }

            }  catch (java.io.IOException e) {
                s_logger.warning(e.getMessage());

            } catch (ExtendedException e) {
                s_logger.warning(e.getMessage());
            }

            // Reached only when the recognizer threw.
            return null;

        } else {
            // 1st check from mime map

            if (usedContentType != null && mimeMaps.containsKey(usedContentType )) {
                // cleanup cdata tag for html parsing
                if (usedContentType.equalsIgnoreCase("text/html"))
                    cleanupCdataHtml(input);

                // Here the content type itself, such as text/html, is the mime key.
                String pid = mimeMaps.get(usedContentType);
                if (pid != null && parsers.containsKey(pid))
                    return pid;
            }
        }

        // not found
        return null;
    }

    /**
     * Returns an instance to the pool it was borrowed from; a null parser, or one not obtained
     * through this registry, is ignored. The pool's lock is taken while the borrowedParsers lock
     * is held, always in that order.
     */
    public void release(Parser parser) {
        if (parser != null) {
            synchronized (borrowedParsers) {
                // find the parser id
                String id = borrowedParsers.get(parser);
                if (id != null) {
                    parsers.get(id).release(parser);
                    borrowedParsers.remove(parser);
                }
            }
        }
    }

    /**
     * Closes the idle instances of each pool and empties both tables. Instances still on loan are
     * not in any pool's idle list, so they are not closed here. After this call, acquire returns
     * null because no pool remains.
     */
    public void dispose() {
        Iterator<?> keys = parsers.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            closeParserForce(parsers.get(key)); // terminate it. free the memory
        }
        parsers.clear();
        mimeMaps.clear();
    }

    private static final void closeParserForce(ParserPool pool) {
        if(pool!= null )
        {
            pool.close();
        }
    }

    /**
     * Instantiates the class by reflection through its no-arg constructor. Every failure,
     * including errors thrown by the constructor, yields null, which callers treat as unusable.
     */
    private static final Parser newParser(String parserClassName) {

        try {
            return (Parser) Class.forName(parserClassName).newInstance();
        } catch (IllegalAccessException iae) {
        } catch (InstantiationException ie) {
        } catch (ClassNotFoundException cnfe) {
        } catch (Throwable e) {
        }

        // the parser class could not be instantiated
        return null;
    }

    /**
     * Builds a decorator chain: the returned handler is the MetadataExtractor, which wraps
     * FileExtExtractor, then TitleCleanser, LargeTextTruncater and SegmentSorter, with
     * SegmentSorter wrapping nextHandler. Reordering these lines changes the order in which the
     * stages see events.
     */
    public ParserHandler wrap(ParserHandler nextHandler) {
        ParserHandler handler = nextHandler;

        // add new stage
        handler = new SegmentSorter(handler);

        // The limit is the collection's maximum text size, read in the constructor.
        handler = new LargeTextTruncater( handler, this.getMaxTextualSize() );

        // add new stage
        handler = new TitleCleanser(handler);

        // add file extenstion extractor
        handler = new FileExtExtractor(handler);

        // add meta data extractor
        handler = new MetadataExtractor(handler);

        return handler;
    }

    /**
     * Per-id pool. It keeps idle instances in a list guarded by the list's own monitor and opens
     * new ones on demand until count reaches maxSize. Beyond that, callers wait up to maxWait
     * milliseconds for a release.
     */
    private class ParserPool {
        private static final String PROP_MAX_POOL_SIZE = "pool.size";
        private static final String PROP_MAX_POOL_WAIT = "pool.wait";
        /**
         * The defaults are 5 instances and a 60000 ms wait, used when a property is absent or out
         * of range.
         */
        private static final int DEFAULT_POOL_SIZE = 5;
        private static final int DEFAULT_POOL_WAIT = 60000;

        private ParserConfig config;
        /**
         * Holds idle instances only; an instance on loan is absent from the list until it is
         * released.
         */
        private List<Parser> parsers;
        /**
         * Number of instances this pool has opened, including those on loan. Nothing here
         * decreases it, so closing or losing an instance never frees room for a new one.
         */
        private volatile int count;
        private int maxSize = DEFAULT_POOL_SIZE;
        private int maxWait = DEFAULT_POOL_WAIT;

        // reads an integer property from the parser configuration, falling back to the default
        private int getProperty(Properties props, String name, int defaultValue)
        {
            // A value that is not an integer makes parseInt throw NumberFormatException. That is
            // not a ParserException, so it escapes the registry constructor.
            if (props != null) {
                String str = props.getProperty(name);
                if (str != null)
                    return Integer.parseInt(str);
            }
            return defaultValue;
        }

        ParserPool(ParserConfig config) throws ParserException {
            this.config = config;
            this.parsers = new LinkedList<Parser>();
            // The first instance is opened eagerly, so open failures surface at registration and
            // count starts at 1.
            this.parsers.add(newInstance());

            // A pool.size below 1, such as 0, resets to 5. A pool.wait below 0 resets to 60000,
            // while 0 is kept and makes a full pool return null at once.
            maxSize = getProperty(config.getProperties(), PROP_MAX_POOL_SIZE,DEFAULT_POOL_SIZE);
            if (maxSize < 1) {
                maxSize = DEFAULT_POOL_SIZE;
            }

            maxWait = getProperty(config.getProperties(), PROP_MAX_POOL_WAIT,DEFAULT_POOL_WAIT);
            if (maxWait < 0) {
                maxWait = DEFAULT_POOL_WAIT;
            }
        }

        /**
         * Hands out the first idle instance. With none idle, it opens a new one if count is under
         * maxSize, otherwise it waits. Example: start 1000, maxWait 60000 and now 1500 give a
         * 59500 ms wait. If the list is still empty after a wake-up, the remaining time is
         * recomputed from start rather than restarting the full wait. Returns null on timeout,
         * interruption or an open failure.
         */
        Parser acquire() {
            synchronized (parsers) {
                if (parsers.size() == 0) {
                    if (count >= maxSize) {
                        long start = System.currentTimeMillis();
                        long interval = -1;
                        while (parsers.size() == 0) {
                            try {
                                interval = start + maxWait - System.currentTimeMillis();
                                if (interval > 0)
                                    parsers.wait(interval);
                                else
                                    break;
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag for the caller and stops waiting.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                        if (parsers.size() == 0)
                            return null;
                        else
                            return parsers.remove(0);
                    } else {
                        try {
                            // The new parser is opened while the list lock is held, so other
                            // callers of this pool block for the duration of open.
                            return newInstance();
                        } catch (ParserException pe) {
                            s_logger.log(Level.SEVERE, pe.getFormattedText(true));
                            return null;
                        }
                    }
                } else {
                    return parsers.remove(0);
                }
            }
        }

        /**
         * notify wakes one waiter, matching the single instance just added.
         */
        void release(Parser parser) {
            synchronized (parsers) {
                parsers.add(parser);
                parsers.notify();
            }
        }

        /**
         * Closes only instances currently idle in the list, and walks the list without its lock. A
         * failing close is swallowed so the remaining instances still close.
         */
        void close() {
            Parser parser;
            Iterator<Parser> itsParsers = parsers.iterator();
            while (itsParsers.hasNext()) {
                try {
                    parser = itsParsers.next();
                    parser.close();
                }
                catch (ParserException e) {
                }
            }
        }

        /**
         * Opens the instance with this pool's config and the registry's shared field mapping
         * state. count rises only after open returns, so an open that throws leaves count
         * unchanged.
         */
        private Parser newInstance() throws ParserException {
            final Parser parser = ParserRegistry.newParser(config.getClassName());
            if (parser != null) {
                parser.open(config, fieldMappingManager, nameMappings);
                count++;
                return parser;
            }
            return null;
        }

    }

    /**
     * Maximum XML text size from the collection properties; wrap does not use it.
     */
    public int getMaxXMLTextSize() {
        return maxXmlSize;
    }

    public int getMaxBinaryTextSize() {
        return maxBinSize;
    }
    public int getMaxTextualSize() {
        return maxTxtSize;
    }

}
