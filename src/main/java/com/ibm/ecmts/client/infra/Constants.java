/*
 * Holds the library's shared constants: plain strings for encoding, default locale and host
 * parameter, and field names kept as byte arrays. A static initializer fills the byte arrays with
 * UTF-8 encodings of their wire names when the class is first initialized, so other classes see
 * them set rather than null. The catch block is empty because the JVM must support UTF-8.
 */
package com.ibm.ecmts.client.infra;

import java.io.UnsupportedEncodingException;

/**
 * The constants used by the library. 
 *
 */
public class Constants {

	// encoding
	public static final String ENCODING_UTF16 = "UTF-16";

	public static final String DEFAULT_LOCALE = "en"; 	
	
	public static final String PARAM_HOST = "host";

	// field names
	public static byte[] PARAM_KNOWN_CONTENT_TYPE = null;
	/**
	 * Declared null and assigned in the static block, which runs during class initialization
	 * before any outside access can read them.
	 */
	public static byte[] PARAM_DOCUMENT_ID = null;
	public static byte[] PARAM_KNOWN_CHARSET = null;
    public static byte[] PARAM_KNOWN_MIME_TYPE = null;
    public static byte[] PARAM_KNOWN_EXTENSION = null;
    public static byte[] PARAM_SUMMARY_LENGTH = null;
    public static byte[] PARAM_HIGHLIGHTING_SUPPORTED = null;
    public static byte[] PARAM_NUM_OF_CHARACTERS_FOR_HIGHLIGHTING = null;
    public static byte[] PARAM_ROWID = null;
    public static byte[] PARAM_DATA = null;
    public static byte[] PARAM_DATA_CHUNK = null;
    public static byte[] PARAM_DATA_LAST_CHUNK = null;
    public static byte[] PARAM_KNOWN_LANGUAGE = null;
    public static byte[] PARAM_DEFAULT_LANGUAGE = null;
    public static byte[] UTF8 = null;
    
    //Constructor field names
    public static byte[] PARAM_CONSTRUCTOR_RT_CONFIG = null;
    public static byte[] PARAM_CONSTRUCTOR_NAME = null;
    public static byte[] PARAM_DOC_CONSTRUCTED_DATA = null;
    
	static
	{
		try {
			// All names are ASCII, so UTF-8 gives one byte per character, for example "docId"
			// becomes 5 bytes.
			PARAM_DOCUMENT_ID = "docId".getBytes("UTF-8");
			PARAM_ROWID = "rowId".getBytes("UTF-8");
			PARAM_DATA = "data".getBytes("UTF-8");
			PARAM_DATA_CHUNK = "dataChunk".getBytes("UTF-8");
			PARAM_DATA_LAST_CHUNK = "lastDataChunk".getBytes("UTF-8");
			// Holds the charset name itself as bytes, not a field name.
			UTF8 = "UTF-8".getBytes("UTF-8");
			
			PARAM_KNOWN_CONTENT_TYPE = "KnownContentType".getBytes("UTF-8");
			PARAM_KNOWN_CHARSET = "KnownCharset".getBytes("UTF-8"); 
			PARAM_KNOWN_LANGUAGE = "KnownLanguage".getBytes("UTF-8");
			// The wire name is "Language", distinct from "KnownLanguage", so changing either
			// string changes which field the bytes name.
			PARAM_DEFAULT_LANGUAGE = "Language".getBytes("UTF-8");
			
			//Prepare all the constructor related field names
			PARAM_CONSTRUCTOR_RT_CONFIG = "ctor.config".getBytes("UTF-8");
			PARAM_CONSTRUCTOR_NAME = "ctor.name".getBytes("UTF-8");
			PARAM_DOC_CONSTRUCTED_DATA = "ctor.doc.data".getBytes("UTF-8");
			
            // Unlike the other camel-case names, this key uses the dotted form, as the constructor
            // keys above do.
            PARAM_KNOWN_MIME_TYPE = "mime.type".getBytes("UTF-8");
            PARAM_KNOWN_EXTENSION = "extension".getBytes("UTF-8");
            PARAM_SUMMARY_LENGTH = "summaryLength".getBytes("UTF-8");
            PARAM_HIGHLIGHTING_SUPPORTED = "highlightingSupported".getBytes("UTF-8");
            PARAM_NUM_OF_CHARACTERS_FOR_HIGHLIGHTING = "numOfCharactersForHighlighting".getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
	}

    public static final int LENGTH_LEADING_BYTES_LEN = 4; // The size of the int that defines the length of the string	
	
	
}
