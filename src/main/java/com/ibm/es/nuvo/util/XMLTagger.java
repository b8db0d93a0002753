package com.ibm.es.nuvo.util;

/**
 * Provides a fast, efficient way to write XML tags into a string.
 */
public class XMLTagger
{
	private static final String COPYRIGHT = "Example Confidential OCO Source Materials \u00A9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private static final int INITIAL_OUTPUTBUFFER_SIZE = 1000;
	private static final int XML_UNICODE_ENTITY_RADIX = 16;
	private static final String CONSTANT_STRING_OPEN_ANGLE = "<";
	private static final String CONSTANT_STRING_CLOSE_ANGLE = ">";
	private static final String CONSTANT_STRING_AMPERSAND = "&";
	private static final String CONSTANT_STRING_SINGLE_QUOTE = "'";
	private static final String CONSTANT_STRING_DOUBLE_QUOTE = "\"";
	private static final String CONSTANT_STRING_SPACE = " ";
	private static final String CONSTANT_STRING_EQUAL = "=";
	private static final char CONSTANT_CHAR_OPEN_ANGLE = 		'<';
	private static final char CONSTANT_CHAR_CLOSE_ANGLE = 		'>';
	private static final char CONSTANT_CHAR_AMPERSAND = 		'&';
	private static final char CONSTANT_CHAR_SINGLE_QUOTE = 		'\'';
	private static final char CONSTANT_CHAR_DOUBLE_QUOTE = 		'"';
	private static final char CONSTANT_CHAR_SEMICOLON = 		';';
	private static final char CONSTANT_CHAR_BACKSLASH = 		'\\';
	private static final String XML_OPEN_START_ELEMENT_TAG = 	"<";
	private static final String XML_OPEN_END_ELEMENT_TAG = 		"</";
	private static final String XML_OPEN_PI_TAG = 				"<?";
	private static final String XML_CLOSE_TAG = 				">";
	private static final String XML_CLOSE_END_ELEMENT_TAG = 	"/>";
	private static final String XML_CLOSE_PI_TAG = 				"?>";
	private static final String XML_ESCAPED_OPEN_ANGLE = 		"&lt;";
	private static final String XML_ESCAPED_CLOSE_ANGLE = 		"&gt;";
	private static final String XML_ESCAPED_AMPERSAND = 		"&amp;";
	private static final String XML_ESCAPED_DOUBLE_QUOTE = 		"&quot;";
	private static final String XML_ESCAPED_SINGLE_QUOTE =		"&apos;";
	private static final String XML_ESCAPED_BACKSLASH = 		"&#x5C;";
	private static final String XML_CDATA_START = 				"<![CDATA[";
	private static final String XML_CDATA_END = 				"]]>";
	private static final String XML_ENTITY_REFERENCE_START = 	"&#x";
	
	
	/** used to track all the the XML content we're writing. */
	private StringBuffer _output = null;

	
	
	/** for each new line, this is used to indent the line before any values are written */
	private String indentString = null;
	
	/** used to insert at the end of each line */
	private String lineEnd = null;

	/** number of nested element tags for indenting */
	private int indent = 0;
	
	/** Used to check if we should go to a new line (i.e. if start element tags are nested, go to a new line */
	private boolean lastTagWasBeginElement = false;
	

	/**
	 * Default constructor
	 */
	public XMLTagger()
	{
		this(false, INITIAL_OUTPUTBUFFER_SIZE);
	}
	
	
	/**
	 * Constructor
	 * @param addWhitespaceForViewing add whitespace (indenting and carriage returns) to improve readability
	 */
	public XMLTagger(boolean addWhitespaceForViewing)
	{
		this(addWhitespaceForViewing, INITIAL_OUTPUTBUFFER_SIZE);
	}


	/**
	 * Constructor
	 * @param addWhitespaceForViewing add whitespace (indenting and carriage returns) to improve readability
	 * @param initialOutputBufferSize size of underlying StringBuffer in characters
	 */
	public XMLTagger(boolean addWhitespaceForViewing, int initialOutputBufferSize)
	{
		// Without whitespace both strings stay null, which addFormatting and writeEndline treat as
		// no newline and no indent.
		if ( addWhitespaceForViewing )
		{
			indentString = "  ";
			lineEnd = System.getProperty("line.separator");
		}
		
		_output = new StringBuffer(initialOutputBufferSize);
	}
	

	/**
	 * Constructor
	 * @param addWhitespaceForViewing add whitespace (indenting and carriage returns) to improve readability
	 * @param addPIElementForUTF8 add a processing instruction tag at top of xml configuration djeii file like
	 *                            <?xml version="1.0" encoding="UTF-8"?>
	 */
	public XMLTagger(boolean addWhitespaceForViewing, boolean addPIElementForUTF8)
	{
		this(addWhitespaceForViewing, INITIAL_OUTPUTBUFFER_SIZE);
		// The declaration is written with startPI/endPI so it does not change indent or the
		// begin-element flag.
		if (addPIElementForUTF8) {
			startPI("xml");
			writeAttr("version","1.0");
			writeAttr("encoding","UTF-8");
			endPI();
		}
	}

	/** reset the internal buffer that contains all the XML content */
	public void reset()
	{
		// Only the buffer is cleared; indent and lastTagWasBeginElement keep their values.
		_output.setLength(0);
	}

	/** get all the XML content that we've generated so far */
	public String getXML()
	{
		return _output.toString();
	}


	/**
	 * Write open processing instruction tag without the closing tag.  You can interleave attributes use writeAttr() before closing tag with endPI().
	 * @param name the name of the Processing Instruction
	 */
	public void startPI(String name)
	{
		_output.append(XML_OPEN_PI_TAG);
		_output.append(name);
	}


	/** Close a processing instruction tag without adding a tag forward slash */
	public void endPI()
	{
		_output.append(XML_CLOSE_PI_TAG);		
	}

	/**
	 * Write open element tag without the closing tag.  You can interleave attributes use writeAttr() before closing tag with closeTag().
	 * @param name the name of the element
	 */
	public void openStartElement(String name)
	{
		// Incremented before addFormatting so the new line is indented to this element's own
		// depth.
		indent++;

		addFormatting();
		
		lastTagWasBeginElement = true;
		
		_output.append(XML_OPEN_START_ELEMENT_TAG);
		_output.append(name);
	}
	
	
	/**
	 * write open and close element
	 * @param name the name of the element
	 */
	public void startElement(String name)
	{
		openStartElement(name);
		
		closeTag();
	}

	/** close a tag by writing the closing angle bracket */
	public void closeTag()
	{
		_output.append(XML_CLOSE_TAG);					
	}

	/** Close a start element tag without adding an END ELEMENT TAG */
	public void closeEndElementTag()
	{
		// Self-closing tags undo the indent added by openStartElement, so nesting depth stays
		// balanced.
		indent--;
		
		lastTagWasBeginElement = false;
		
		_output.append(XML_CLOSE_END_ELEMENT_TAG);
	}


	/**
	 * write the close element tag
	 * @param name the name of the element
	 */
	public void endElement(String name)
	{
		// A start tag followed directly by its end tag stays on one line; only an end tag
		// following nested content gets its own line.
		if (!lastTagWasBeginElement)
			addFormatting();
		
		indent--;
		
		lastTagWasBeginElement = false;

		_output.append(XML_OPEN_END_ELEMENT_TAG);
		_output.append(name);

		closeTag();
	}


	/**
	 * write an XML attribute
	 * @param name the name of the attribute
	 * @param value long value of attribute
	 */
	public void writeAttr(String name, long value)
	{
		writeAttr(name, Long.toString(value));
	}
	
	

	/**
	 * write an XML attribute
	 * @param name the name of the attribute
	 * @param value double value of attribute
	 */
	public void writeAttr(String name, double value)
	{
		writeAttr(name, Double.toString(value));
	}
	
	

	/**
	 * write an XML attribute
	 * @param name the name of the attribute
	 * @param value string value of attribute
	 */
	public void writeAttr(String name, String value)
	{
		_output.append(CONSTANT_STRING_SPACE);
		_output.append(name);
		_output.append(CONSTANT_STRING_EQUAL);
		_output.append(CONSTANT_STRING_DOUBLE_QUOTE);
		
		// A null value is written as an empty attribute, so the attribute is always present.
		if ( null == value )
			value = "";
				
		_output.append(escapeXMLValue(value));
		_output.append(CONSTANT_STRING_DOUBLE_QUOTE);
	}

	/**
	 * write raw text
	 * @param text the value to write (will be escaped)
	 */
	public void writeText(String text)
	{
		writeText(text, true);
	}

	
	/**
	 * write raw text
	 * @param text the value to write
	 * @param escape escape this data for xml	 
	 */
	public void writeText(String text, boolean escape)
	{
		if ( null == text )
			return;
		
		String textToWrite = text;
		// Null text writes nothing; unescaped text is appended verbatim, so the caller owns its
		// well-formedness.
		if ( true == escape )
			textToWrite = escapeXMLValue(text);

		_output.append(textToWrite);
	}


	/** write a newline when whitespace for viewing is enabled */
	public void writeEndline()
	{
		if ( null != lineEnd )
			_output.append(lineEnd);
	}


	/**
	 * write raw XML fragment that has already been escaped
	 * @param fragment the fragment to write to the output buffer
	 */
	public void writeXMLFragment(String fragment)
	{
		// Appended as given, with no escaping and no indent tracking.
		_output.append(fragment);
	}


	/** Start a CDATA section.  CDATA allows literal data to be embedded in an XML element. */
	public void startCDATA()
	{
		_output.append(XML_CDATA_START);
	}
	

	/** End a CDATA section */
	public void endCDATA()
	{
		_output.append(XML_CDATA_END);
	}
	
	/** Determines if a character is valid Unicode according to the XML specification
	 * @param c - character to be checked for validity
	 * @return true if the character is valid
	 */
	public static boolean isValidXMLChar(char c)
	{
		// Surrogate code units fall inside 0x20..0xFFFD and pass one at a time, so supplementary
		// characters are kept as their surrogate pair.
		return (( c == 0x9 ) ||
			    ( c == 0xA ) ||
			    ( c == 0xD ) ||
			    (( 0x20 <= c) && (c <= 0xFFFD ))
			    );
	}
	
	/** Determines if the string is an escaped invalid character
	 * @param escapedString - String to check
	 * @return true if the string is in the format &#xNUMBER;
	 */
	public static boolean isEscapeInvalidChar(String escapedString)
	{
		// String.matches requires the whole string to match, so trailing text after the ';' makes
		// this false.
		return escapedString.matches("^&#x[0-9a-fA-F]+;");
	}
	
	/** Escapes an invalid XML character
	 * @param c - character to escape
	 * @return the character in the format &#xNUMBER;
	 */
	public static String escapeInvalidChar(char c)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(XML_ENTITY_REFERENCE_START);
		// Lower-case hex with no leading zeros, e.g. char 0x1F gives "1f".
		buffer.append(Integer.toString(c,XML_UNICODE_ENTITY_RADIX));
		buffer.append(CONSTANT_CHAR_SEMICOLON);
		
		return buffer.toString();
	}
	
	
	/** Unescapes an escaped XML character
	 * @param escapedString - escaped character in format &#xNUMBER;
	 * @return the unescaped character
	 */
	public static char unescapeInvalidChar(String escapedString)
	{
		// Strips the three-character "&#x" prefix and the trailing ';', so "&#x1f;" parses the hex
		// digits "1f" to 31; the input must already have that shape or substring or parseInt
		// throws.
		String numeric = escapedString.substring(3, escapedString.length() - 1);
		int characterValue = Integer.parseInt(numeric, XML_UNICODE_ENTITY_RADIX);
		return (char)characterValue;
	}
	

	private void addFormatting()
	{
		if ( null != lineEnd )
			_output.append(lineEnd);
		
		if ( null != indentString )
		{
			// Starts at 1 because indent is already incremented for the element being opened, so a
			// top-level element gets no indent and a child of it gets one indentString.
			for (int i=1; i<indent; i++)
				_output.append(indentString);
		}
	}
	
	
	static public String escapeXMLValue(String sourceValue)
	{
		String escapedOutput = sourceValue;

		if ( (null != sourceValue) && 
			 (sourceValue.length() > 0) 
		   )
		{
			StringBuffer buffer = new StringBuffer(sourceValue.length());
			
			for (int i=0; i<sourceValue.length(); i++)
			{
				char curChar = sourceValue.charAt(i);
				
				// Backslash is checked first and becomes a numeric reference, so every backslash
				// in the output is "&#x5C;" and unescapeXMLValue turns it back.
				if ( curChar == CONSTANT_CHAR_BACKSLASH )
					buffer.append(XML_ESCAPED_BACKSLASH);
				else if ( isValidXMLChar(curChar) == false )
					buffer.append(escapeInvalidChar(curChar));
				else if ( curChar == CONSTANT_CHAR_OPEN_ANGLE )
					buffer.append(XML_ESCAPED_OPEN_ANGLE);
				else if ( curChar == CONSTANT_CHAR_CLOSE_ANGLE )
					buffer.append(XML_ESCAPED_CLOSE_ANGLE);							
				else if ( curChar == CONSTANT_CHAR_AMPERSAND )
					buffer.append(XML_ESCAPED_AMPERSAND);	
				else if ( curChar == CONSTANT_CHAR_SINGLE_QUOTE )
					buffer.append(XML_ESCAPED_SINGLE_QUOTE );
				else if ( curChar == CONSTANT_CHAR_DOUBLE_QUOTE )
					buffer.append(XML_ESCAPED_DOUBLE_QUOTE);
				else
					buffer.append(curChar);
			}
			
			escapedOutput = buffer.toString();
		}
		
		return escapedOutput;
	}



	static public String unescapeXMLValue(String sourceValue)
	{
		String escapedOutput = sourceValue;

		// A null argument throws here, unlike escapeXMLValue, which returns null unchanged.
		if ( sourceValue.length() > 0 )
		{
			StringBuffer buffer = new StringBuffer(sourceValue.length());
			
			for (int i=0; i<sourceValue.length(); i++)
			{
				char curChar = sourceValue.charAt(i);

				// CHECK FOR ESCAPED CHARACTER
				if ( curChar == CONSTANT_CHAR_AMPERSAND )
				{					
					// Both indexes start at the ampersand, so the entity text runs from here
					// through the next ';', which may lie well past the ampersand if no entity
					// follows.
					int nextAmpersandBackslash = i;
					int nextSemiColon = sourceValue.indexOf(CONSTANT_CHAR_SEMICOLON, nextAmpersandBackslash);
					
					// No ';' after this ampersand gives -1, which fails this test, so the
					// ampersand is copied alone and scanning resumes after it.
					if ( nextAmpersandBackslash < nextSemiColon )
					{
						String escapedString = sourceValue.substring(nextAmpersandBackslash, nextSemiColon+1);
						
						// Any "&#x...;" run is treated as a numeric character reference, checked
						// before the named entities because "&#x5C;" also matches this prefix and
						// decodes to the same backslash.
						if ( escapedString.startsWith(XML_ENTITY_REFERENCE_START) )
							buffer.append(unescapeInvalidChar(escapedString));
						else if ( escapedString.equals(XML_ESCAPED_BACKSLASH) )
							buffer.append(CONSTANT_CHAR_BACKSLASH);
						else if ( escapedString.equals(XML_ESCAPED_OPEN_ANGLE) )					
							buffer.append(CONSTANT_STRING_OPEN_ANGLE);
						else if ( escapedString.equals(XML_ESCAPED_CLOSE_ANGLE) )
							buffer.append(CONSTANT_STRING_CLOSE_ANGLE);
						else if ( escapedString.equals(XML_ESCAPED_AMPERSAND) )
							buffer.append(CONSTANT_STRING_AMPERSAND);
						else if ( escapedString.equals(XML_ESCAPED_SINGLE_QUOTE) )
							buffer.append(CONSTANT_STRING_SINGLE_QUOTE);
						else if ( escapedString.equals(XML_ESCAPED_DOUBLE_QUOTE) )
							buffer.append(CONSTANT_STRING_DOUBLE_QUOTE);
						else
							buffer.append(escapedString);
					}
					else
					{
						buffer.append(CONSTANT_CHAR_AMPERSAND);
						nextSemiColon = nextAmpersandBackslash;
					}
					
					// Skips past the whole entity; the loop's i++ then moves to the character
					// after the ';'.
					i = nextSemiColon;
				}
				else
				{
					buffer.append(curChar);
				}				
			}
			
			escapedOutput = buffer.toString();
		}
		
		return escapedOutput;
	}

}
