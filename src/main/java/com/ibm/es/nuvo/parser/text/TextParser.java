/*
 * Turns plain-text content into handler segments. parseText reads charset and content-type hints
 * from metadata and rejects content flagged as binary once BinaryRecognizer confirms it. It then
 * picks an encoding: the known charset or the configured fall-back encoding if either is present,
 * otherwise detection by AutoDetectReader over the first detectionBufferSize bytes. The stream is
 * wrapped by RobustCharacterInputStream, decoded by an InputStreamReader and sent to the handler
 * in buffer-sized chunks. open must run first because it sizes the char and byte buffers, which
 * are fields reused by every call.
 */
package com.ibm.es.nuvo.parser.text;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.AbstractTextParser;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.FileCursor;
import com.ibm.es.nuvo.parser.MalformedEncodingException;
import com.ibm.es.nuvo.parser.NotFoundEncodingException;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.ParserIOException;
import com.ibm.es.nuvo.parser.RobustCharacterInputStream;
import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.parser.TextExceedsLimitException;
import com.ibm.es.nuvo.parser.TextTruncatedException;
import com.ibm.es.nuvo.parser.UnsupportedFormatException;
import com.ibm.es.nuvo.parser.binary.BinaryRecognizer;
import com.ibm.es.nuvo.parser.binary.BinaryRecognizerConfig;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This parser is used to extract plain text content and character set
 * from a text document.
 * 
 * Content marked as binary is checked first and rejected when it is
 * recognized as binary. A known charset from metadata or the configured
 * fall back encoding is used when present; otherwise the encoding is
 * detected from the content.
 */
public class TextParser extends AbstractTextParser {

    private static final String copyright = "Example Co. Confidential OCO Source Materials "
    	+ "© Copyright Example Co. 2006, 2012.   "
    	+ "US Government Users Restricted Rights - Use, duplication or "
    	+ "disclosure restricted by GSA ADP Schedule Contract with Example Co.";

    
    private static String s_className = TextParser.class.getName();
	private static final Logger s_logger =
		Logger.getLogger(s_className);

    
	// content-type of text
	private static final String CONTENT_TYPE = "text/plain";
	
	/**
	 * Default size of the byte buffer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;
	
	/**
	 * Default size of the detection encoding buffer.
	 */
	private static final int DEFAULT_DETECTION_ENCODING_BUFFER_SIZE = 2000;
	
	/** Parser parameter keys for buffer size */
	private static final String PARAM_BUFFER_SIZE = "parser.text.buffer.size";
	/**
	 * Size of the detection buffer; the default of 2000 bytes applies when the value is absent or
	 * does not parse as an int.
	 */
	private static final String DETECTION_ENCODING_BUFFER_SIZE = "detection.encoding.buffer.size";
	
	/**
	 * An empty value counts as unset, so the encoding is then chosen from metadata or by
	 * detection.
	 */
	private static final String PARAM_FALL_BACK_ENCODING = "fall.back.encoding";
	
	/**
	 * Receives each chunk read from the reader before it is passed on as a segment.
	 */
	private char[] buffer;
	
	/**
	 * Scratch bytes handed to RobustCharacterInputStream.wrap.
	 */
	private byte[] byteBuffer;
	
	private int detectionBufferSize;
	
	private Properties params;
	
	private String fallBackEncoding = null; 
	/*
	 * (non-Javadoc)
	 * @see com.ibm.es.nuvo.parser.Parser#open(java.util.Properties)
	 */
	public void open(Properties props) {
		this.params = props;
		// 16384 unless parser.text.buffer.size parses; a value such as "abc" keeps 16384 for both
		// buffers.
		int bufsize = DEFAULT_BUFFER_SIZE;
		
		this.name = params.getProperty("parser.name");
		detectionBufferSize = DEFAULT_DETECTION_ENCODING_BUFFER_SIZE;
		if(params != null) {
			String bufsizeStr = params.getProperty(PARAM_BUFFER_SIZE);
			String detectionBufferSizeStr = params.getProperty(DETECTION_ENCODING_BUFFER_SIZE);
			this.fallBackParserName = params.getProperty("fall.back.parser");
			this.fallBackEncoding = params.getProperty(PARAM_FALL_BACK_ENCODING);
			// Normalising "" to null lets the later checks test only for null.
			if(this.fallBackEncoding != null && this.fallBackEncoding.equals(""))
				this.fallBackEncoding = null;
			if (detectionBufferSizeStr != null) {
				try {
					detectionBufferSize = Integer.parseInt(detectionBufferSizeStr);
				} catch (NumberFormatException e) {
					// fall back to default
				}
			}
			if (bufsizeStr != null) {
				try {
					bufsize = Integer.parseInt(bufsizeStr);
				} catch (NumberFormatException e) {
					// fall back to default 
				}
			}
		}
		
		buffer = new char[bufsize];
		byteBuffer = new byte[bufsize];
	}

	public FileCursor  parseText(String uri, Metadata metadata, ExtractedInputStream input,
			ParserHandler handler, boolean isDocParent, String detectedCharset) throws ParserException {
		
		String charset = null;
		String knownCharset = null;
		String originalKnownCharset = null;		
		String contentType = null;
		String knownContentType = null;
		String knownMimeType = null;
		if (metadata != null) {
			// The doctype is set before the binary check, so content that is later rejected still
			// carries text/plain.
			metadata.set("doctype", CONTENT_TYPE); //$NON-NLS-1$
			charset = metadata.get("Charset"); //$NON-NLS-1$
			knownCharset = metadata.get("KnownCharset"); //$NON-NLS-1$
			originalKnownCharset = metadata.get("OriginalKnownCharset"); //$NON-NLS-1$
			contentType = metadata.get("ContentType"); //$NON-NLS-1$
			knownContentType = metadata.get("KnownContentType"); //$NON-NLS-1$
			knownMimeType = metadata.get("mime.type"); //$NON-NLS-1$
		}
		// KnownContentType wins; ContentType is used only when KnownContentType is missing.
		knownContentType = (knownContentType == null) ? contentType : knownContentType;
		// check whether this is binary content or not 
		if ((knownContentType != null) && (knownContentType.equals(ContentTypes.getContentTypeasString(ContentTypes.ContentType.BINARY))) 
				&& ((knownMimeType == null) || (!knownMimeType.equals(ContentTypes.getContentTypeasString(ContentTypes.ContentType.PlainText)))))
		{
			// Runs only for binary content whose mime.type is absent or not plain text. For
			// example, BINARY content with a plain-text mime.type skips the recognizer.
			try {
				BinaryRecognizer recognizer = new BinaryRecognizer(input, null);
				BinaryRecognizer.ContentTypeResult binaryRecognizerResult = recognizer.determineContent();
				// Either isBinary or isStrictBinary rejects the document; a null result is treated
				// as text.
				if(binaryRecognizerResult != null && (binaryRecognizerResult.isBinary() || binaryRecognizerResult.isStrictBinary())){
					throw new UnsupportedFormatException(InyoUtil.base64ToString(uri, "UTF-8"), 
							(binaryRecognizerResult.getRecognizedMimeType() == null)?"unknown":binaryRecognizerResult.getRecognizedMimeType());
				}
			} catch(UnsupportedFormatException e) {
				// Rethrown unchanged so the generic clause below does not wrap it. Any other
				// recognizer failure is also reported as an unsupported format, with the original
				// cause attached.
				throw e;
			} catch (Exception e) {
				UnsupportedFormatException ae = new UnsupportedFormatException(InyoUtil.base64ToString(uri, "UTF-8"));
				ae.initCause(e);
				throw ae;
			}
		}

		// Called only after the binary check, so rejected content never opens a document on the
		// handler.
		if (isDocParent) {
			handler.startDocument(uri, metadata);
		}
		Reader reader = null;
		
		try {
			// a known charset or the fall back encoding takes precedence over detection
		
			String encoding = charset;
			// Taken when knownCharset is real (not "unknown") or a fall-back encoding is
			// configured. For example, knownCharset "unknown" with fall-back "ISO-8859-1" decodes
			// with ISO-8859-1.
			if ((knownCharset != null && !knownCharset.equals("unknown")) || (fallBackEncoding != null)) {
				// use known encoding
				if((knownCharset == null || knownCharset.equals("unknown")) && fallBackEncoding != null) {
					if(s_logger.isLoggable(Level.FINE)) {
						Message msg = new Message("G0002I.TRACE_MESSAGE");
						msg.addArgument("uri=" + InyoUtil.base64ToString(uri, "UTF-8") + " use fallback encoding ["+ fallBackEncoding + "]");
						s_logger.logp(Level.FINE, s_className, "parseText",  msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
					}
					knownCharset = fallBackEncoding;
				}
				if(s_logger.isLoggable(Level.FINE)){
					String encodingString ="";
					if(originalKnownCharset != null)
						encodingString = "Original document encoding: [" + originalKnownCharset + "] ; Concatenated document encoding ["+ knownCharset + "]";
					else
						encodingString = "Using known document encoding: [" + 	knownCharset + "]";
					Message msg = new Message("G0002I.TRACE_MESSAGE");
					msg.addArgument("uri=" + InyoUtil.base64ToString(uri, "UTF-8") + ";" + encodingString);
					s_logger.logp(Level.FINE, s_className, "parseText", msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));	
				}
				// Wraps the raw input with the chosen charset, and the reader decodes that wrapped
				// stream with the same charset.
				InputStream rubustStream = RobustCharacterInputStream.wrap(input, knownCharset, byteBuffer);
				reader = new InputStreamReader(rubustStream, knownCharset);
				encoding = knownCharset;
			} else {
				// auto detect
				try {
					if(s_logger.isLoggable(Level.FINE)){
						Message msg = new Message("G0002I.TRACE_MESSAGE");
						msg.addArgument("uri=" + InyoUtil.base64ToString(uri, "UTF-8") + " try to detect encoding");
						s_logger.logp(Level.FINE, s_className, "parseText", msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));						
					}
					encoding = (fallBackEncoding != null)? fallBackEncoding : encoding;
					// Detection runs only when bytes are available. On empty input the reader
					// stays null, no segments are emitted and encoding keeps the Charset metadata
					// value.
					if((input != null) && (input.available()>0)) {
						// The Charset metadata value is the declared encoding that the detector
						// falls back to. The confidence threshold comes from
						// BinaryRecognizerConfig.
						AutoDetectReader ar = new AutoDetectReader(input, encoding, detectionBufferSize, BinaryRecognizerConfig.getEncodingDetectionConfidence());
						encoding = ar.getEncoding();
						// Null means the BOM, UTF-8 and detector steps found nothing and no
						// declared encoding was available.
						if(encoding == null)
							throw new NotFoundEncodingException(InyoUtil.base64ToString(uri, "UTF-8"));
						// AutoDetectReader has already reset input. Swapping the inner stream
						// makes the reader re-read the detection bytes through the robust wrapper.
						input.setInputStream(RobustCharacterInputStream.wrap(input.getInputStream(), encoding, byteBuffer));
						reader = new InputStreamReader(input, encoding);
					}
					if(s_logger.isLoggable(Level.FINE)){
						Message msg = new Message("G0002I.TRACE_MESSAGE");
						msg.addArgument("uri=" + InyoUtil.base64ToString(uri, "UTF-8") + " detected encoding [" + encoding + "]");
						s_logger.logp(Level.FINE, s_className, "parseText", msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));						
					}
				} catch(IOException e) {
					if(s_logger.isLoggable(Level.FINE)){
						Message msg = new Message("G0002I.TRACE_MESSAGE");
						msg.addArgument("uri=" + InyoUtil.base64ToString(uri, "UTF-8") + " auto detected encoding failed use fallback encoding [" + fallBackEncoding + "]");
						s_logger.logp(Level.FINE, s_className, "parseText", msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));						
					}
					// With no fall-back encoding configured, the IOException reaches the outer
					// handler and becomes ParserIOException.
					if(fallBackEncoding == null) throw e;
					encoding = fallBackEncoding;
					input.setInputStream(RobustCharacterInputStream.wrap(input, knownCharset, byteBuffer));
					reader = new InputStreamReader(input, knownCharset);
				}
			}
			if (encoding != null && metadata != null) {
				// Written under lowercase "charset", a different key from the "Charset" read
				// earlier.
				metadata.set("charset", encoding); //$NON-NLS-1$
			}

	
			int len = 0; 
			if(reader != null) {
				// for all text content
				while ((len = reader.read(buffer)) != -1) {  
					handler.addSegment(Segment.newSegment(null, buffer, 0, len, 0));
				}
			}
		} catch (TextTruncatedException e) {
			throw e;
		} catch (CharConversionException e) {
			// Must come before the IOException clause because CharConversionException is an
			// IOException subtype.
			throw new MalformedEncodingException(InyoUtil.base64ToString(uri, "UTF-8"), e);
		} catch (IOException e) {
			// IO exceptions become parser IO exceptions, except those caused by a TextExceedsLimitException.
			if(e.getCause() != null && e.getCause() instanceof TextExceedsLimitException) {
				// An IOException caused by TextExceedsLimitException is rethrown as a new
				// TextExceedsLimitException carrying the decoded URI.
				throw new TextExceedsLimitException(InyoUtil.base64ToString(uri, "UTF-8"));
			} else
				throw new ParserIOException(InyoUtil.base64ToString(uri, "UTF-8"), e);
		} catch (ParserException e) {
			throw e;
		} catch (Throwable e) {
			// Wraps any other throwable, runtime errors included, so callers see only
			// ParserException types.
			throw new ParserException(InyoUtil.base64ToString(uri, "UTF-8"), e);
		} finally {
			// Runs on success and on failure, so whenever isDocParent is set, every startDocument
			// above is matched by endDocument.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
			if (isDocParent) {
				handler.endDocument();
			}
		}
		// No cursor is kept, so the caller always receives null.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.es.nuvo.parser.Parser#close()
	 */
	public void close() throws ParserException {

	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.es.nuvo.parser.Parser#getFallBackParserName()
	 */
	public String getFallBackParserName() {
		return fallBackParserName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.parser.Parser#clean()
	 */
	public void clean() throws ParserException {

	}

}
