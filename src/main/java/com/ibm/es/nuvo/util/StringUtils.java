package com.ibm.es.nuvo.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * <P>This class collects static utility functions related to strings.
 * </P>
 * 
 */
public class StringUtils
{
    private static final String copyright = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

    /**
     * <P>Empty or null string check</P>
     * @param   s -- The string to test
     * @return  True if the string is null or empty
     */
    public static boolean empty(String s)
    {
        return (s == null || s.length() == 0) ;
    }
    
    /**
     * <P>Empty, null or all whitespace string check</P>
     * @param   s -- The string to test.
     * @return  True if the string is null, empty, or all whitespace
     */
    public static boolean noData(String s)
    {
    	return noData(s, null);
    }
    
    /**
     * <P>Empty, null or all whitespace string check. If the passed
     * argument has data, and the 'trimmed' argument is not null,
     * and holds at least one element, the trimmed argument is loaded with
     * the trimmed passed argument for convenience.</P> 
     * @param   s -- The string to test.
     * @param	trimmed -- The 'test out' location for the trimmed argument
     *          or NULL if not needed.  
     * @return  True if the string is null, empty, or all whitespace
     */
    public static boolean noData(String s,String[] trimmed)
    {
    	boolean noData = false;
    	
        if (!empty(s))  {
        	
        	// trim drops every char at or below U+0020, so control characters count as whitespace
        	// too.
        	String t = s.trim();
        	// Double negation keeps the value: true when s held only whitespace.
        	noData = !!empty(t);
        	if ( !noData && 
        		 trimmed != null && trimmed.length >= 1 ) {
        		// Only the first slot is written, and only when s has data; otherwise trimmed is
        		// left as it was.
        		trimmed[0] = t; // add the trimmed result on the fly
        	}
        }
        else {
        	noData = true;
        }
        
        return noData;
    }
    
    /**
     *<P>Replace all occurrences of 'in source' of the parameter with the replacement. If the
     * replacement string is null or empty, the parameter is removed instead.</P>
     * @param source - The string to operate on
     * @param parameter - The parameter to replace. 
     * @param replacement - The replacement string
     * @return The source string with all occurrences of the (non-empty) parameter string replaced with the 
     * replacement string
     */ 
    public static String replaceParameter(String source, String parameter, String replacement)
    {
        if (empty(source))  {
            return source;
        }
        
        Properties props = new Properties();
        
        // Properties rejects a null key or value with NullPointerException; a null replacement is
        // stored as empty, and an empty replacement makes replaceParameters remove the parameter.
        props.setProperty(parameter, replacement == null ? "" : replacement);
        
        return replaceParameters(source, props);
    }
    
    /**
     * <P>Replace any and all whitney.home parameter settings in the 'source' string
     * and replace them with the "whitney.home" property setting (retrieved at run-time)</P>
     * @param source - The string to operate on
     * @return - The source string with all occurrences of the whitney home parameter replaced
     * with the set property. (If the "whitney.home" property is not set for the current runtime,
     * only the original "source" string is returned.) 
     */ 
    public static String replaceWhitneyHome(String source)
    {   	    	
    	// source must be non-null. The check avoids reading the system property when the marker is
    	// absent.
    	if ( source.indexOf("${whitney.home}") >= 0 ) {
    	    
        	String whitneyHome = 
        		System.getProperty("whitney.home");
        
        	// An unset or empty property leaves the marker in place.
        	if (!empty(whitneyHome) ) {    	    	
        		source = replaceParameter(source,"${whitney.home}",whitneyHome);        		
        	}
        	
    	}

    	return source;
    }
    
    /**
     * <P>Replace one or more parameters in a string. Each passed property is a
     * parameter-replacement pair.</P>
     * @param source - The string to operate on
     * @param props - The parameter-value pairs. Each key is the parameter and its
     * value is the replacement value to use
     * @return - The source string where all the parameter are found, substituted with any valid
     * replacement string. In the case where the replacement string is 'null', the occurrence 
     * of the parameter is replaced with the empty string
     */
    public static String replaceParameters(String source, Properties props) {

        if (   empty(source)
            || props == null
            || props.isEmpty()
        ) {
            return source;
        }
    	
        // Each entry works on the output of the previous one, so a replacement value can be
        // matched by a later key; Properties iteration order is not defined.
        StringBuffer in  = new StringBuffer(source);
        StringBuffer out = new StringBuffer();
                
		Set<Map.Entry<Object,Object>> entries =
			props.entrySet();
        
		Iterator<Map.Entry<Object,Object>> it = entries.iterator();
		
        while (it.hasNext()) {
        	
    		Map.Entry next = it.next(); 
        	
            String     target  = (String)next.getKey();
            if (empty(target)) {
                // An empty key would match at every index without moving i forward, so it is
                // rejected.
                throw new IllegalArgumentException("Empty replacement string");
            }
            
            int        len     = target.length();
            String     replace = (String)next.getValue();
            
            // A null or empty value removes each match.
            boolean siz_zero = empty(replace);
            
            int count = in.length();

            // Scans left to right and never rescans inserted text, e.g. "aa" with "a" -> "ab"
            // gives "abab".
            for (int i = 0; i < count; ) {
                int j = in.indexOf(target, i);

                if (j < 0) {
                    out.append(in.substring(i));
                    break;
                }
                
                out.append(in.substring(i, j));
                
                if ( !siz_zero ) {
                	out.append(replace);
                }
                
                i = j + len;
            }

            // Swap so the next entry reads this pass's output, and clear the old input for reuse;
            // after the last entry no swap happens and the result stays in out.
            if (it.hasNext()) {
                StringBuffer tmp = in;
                in = out;
                out = tmp;
                
                int len2 = out.length();
                        
                if ( len2 > 0 ) {
                    out.delete(0, len2);
                }
            }
        }
        
        return out.toString();
    }
    
    /**
     * build a file list string to be used in the log
     * 
     * @param fileNames
     *          The file names to list
     * @return The file names, each followed by a line separator
     */
    public static String buildFileListString(Vector<String> fileNames)
    {
        // Falls back to a comma when line.separator is unset; fileNames must be non-null.
        String newLine = System.getProperty("line.separator", ",");
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<fileNames.size(); i++)         
        {
            sb.append(fileNames.elementAt(i));
            sb.append(newLine);
        }
        
        
        return sb.toString();

    } // buildFileListString()
    
    public static String readerToString(Reader reader) throws IOException {
    	StringBuilder builder = new StringBuilder();
    	int ch = 0;
    	// Reads one char at a time until -1; the reader is not closed.
    	while ((ch = reader.read()) >= 0) {
    		builder.append((char) ch);
    	}
    	
    	return builder.toString();
    }
    
    /**	
     * case insensitive startsWith
     * 
     * @param   source    The source string
     * @param   substring    the substring to test
     * @return  <code>true</code> if the character sequence represented by the
     *          argument is a prefix of the character sequence represented by
     *          this string; <code>false</code> otherwise.
     *          Note also that <code>true</code> will be returned if the
     *          argument is an empty string.
     */
    public static boolean startsWithIgnoreCase(String source, String substring) {
    	boolean startsWith = false;
    	// A null source or prefix gives false; an empty prefix gives true for any non-null source.
    	if (source != null && substring != null && source.length() >= substring.length()) {
    		String tempStr = source.substring(0, substring.length());
    		startsWith = tempStr.equalsIgnoreCase(substring);
    	}

    	return startsWith;
    }

	/**
	 * Returns null when the string is empty or its first char is not a digit, so "-5" gives null;
	 * a later non-digit throws NumberFormatException.
	 */
	public static Long parseLong(String valueString) {
		if (valueString.length() == 0)
			return null;
		
		if (Character.isDigit(valueString.charAt(0)) == false)
			return null;
		
		return Long.parseLong(valueString);
	}
	
	/**
	 * Same guard as parseLong, so "-1.5" and ".5" give null, while "1e3" parses to 1000.0.
	 */
	public static Double parseDouble(String valueString) {
		if (valueString.length() == 0)
			return null;
		
		if (Character.isDigit(valueString.charAt(0)) == false)
			return null;
		
		return Double.parseDouble(valueString);
	}
	
	/**
	 * No delimiter before the first element: [a, b, c] with "," gives "a,b,c".
	 */
	public static String join(Collection<String> s, String delimiter) {
		if (s.isEmpty()) {
			return "";
		}
		Iterator<String> iter = s.iterator();
		StringBuffer buffer = new StringBuffer(iter.next());
		while (iter.hasNext()) {
			buffer.append(delimiter).append(iter.next());
		}
		return buffer.toString();
	}
	
	/**
	 * Puts a backslash before each escaptedChar not already preceded by one; index 0 treats the
	 * previous char as a space. E.g. escaping '"' in a"b\"c gives a\"b\"c. The result is trimmed.
	 */
	public static String escape(String s, char escaptedChar) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); ++i) {
			char currentChar = s.charAt(i);
			char previousChar = (i==0) ? ' ' : s.charAt(i-1);
			if (currentChar==escaptedChar && previousChar!='\\') {
				sb.append('\\');
			}
			sb.append(currentChar);
		}
		return sb.toString().trim();
	}
	
	
	public static String formatLanguage(String s)  {
		
		// Ensure the language tag has PC formatted designation
		// eg, if we get an ISO string "en-US" convert to "en"
		// otherwise, use the whole string that was passed in
		  
		if (s == null || s.length() == 0) {
			return "";
		}
		
		// Lowercases first; only a '-' or '_' at index 2 shortens the tag, e.g. "en-US" -> "en",
		// but "fil-PH" -> "fil-ph".
		String ls = s.toLowerCase();
		if ( ls.length() > 2 ) {
			if ( ls.charAt(2) == '-' || ls.charAt(2) == '_' ) {
				ls = ls.substring(0,2);
			}
		}
		return ls;

	}
	
	/**
	 * check if string starts with letter
	 * @param valueString
	 * 
	 * @return true if string starts with letter
	 */
	public static boolean isStartWithLetter(String valueString) {
		// Null throws NullPointerException; an empty string gives false.
		if (valueString.length() == 0) {
			return false;
		}
		
		if (Character.isLetter(valueString.charAt(0))) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Set the length of a string value to a fixed size
	 * If the string value is longer, then truncate it to a fixed size
	 * Otherwise, return the same string value 
	 * @param valueString
	 *          A string value
	 * @param fixedSize
	 *          A fixed size of the string value to be truncated
	 * @return A string with a fixed size
	 */
	public static String setFixedLength(String valueString, int fixedSize) {
		if (valueString.length() == 0) {
			return valueString;
		}
		
		// A longer string is cut to fixedSize and then "..." is added, so "abcdef" with 4 gives
		// "abcd...", seven chars.
		if (valueString.length() > fixedSize) {
			return valueString.substring(0, fixedSize) + "...";
		}
	
		return valueString;
		
	}    
}
