package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.util.FileUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to read stopword XML files.
 * <p/>
 * The XML file is expected to have a <I>stopWords</I> root element holding
 * <I>stopWord</I> entries, each of which is read as one stopword.
 */
public class StopwordsXmlReader {

	private String pathToXml;
	
	/**
	 * Constructor which sets the path to the stopwords XML file.
	 * @param path to XML file. Expected format is as in notes above.
	 */
	public StopwordsXmlReader(String path) {
		pathToXml = path;
	}
	
	/**
	 * Parses file and returns the stopword entries as a concatenated space delimited list of 
	 * values.
	 * @return list of stopwords
	 * @throws Exception if there is an error reading the XML file or if the format 
	 * of the XML file is incorrect. 
	 */
	public String getStopwords() throws Exception {
		StringBuffer stopwordsAsString = new StringBuffer();
		
		// Use the DOM based XML driver:
		XStream xstream = new XStream(new DomDriver());  
						
		// Enable pluggable security support:
		XStream.setupDefaultSecurity(xstream);
		// Only types under com.ibm.es may be built from the XML once default security is set up;
		// other classes in the document are rejected during parsing.
		xstream.allowTypesByWildcard(new String[] {"com.ibm.es.**"});
        
        xstream.alias("stopWords", StopWords.class);	        
        // Each stopWord element is gathered as a String into stopWordEntry, with no wrapping list
        // element, so the file reads as stopWords holding a flat run of stopWord entries.
        xstream.addImplicitCollection(StopWords.class, "stopWordEntry", "stopWord", String.class);				        
        xstream.autodetectAnnotations(true);
        StopWords stopwords = null;
        try {
        	stopwords = (StopWords)xstream.fromXML(FileUtils.fileToInputStream(pathToXml)) ;
        }
        catch (FileNotFoundException e) {
        	// A missing file is passed straight up, so the byte order mark retry below never runs
        	// for it.
        	throw e;
        }
        catch (StreamException e) {
        	// The file may start with a UTF-8 byte order mark; if so, skip it and parse the rest:
            FileInputStream in = new FileInputStream(pathToXml);
            byte[] b = new byte[3];
            int read = in.read(b, 0, 3);
        	// The stream is now past the three mark bytes, so the second parse starts at the XML
        	// itself. A file shorter than three bytes or starting with other bytes is treated as
        	// malformed.
        	if (read == 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
				// File has a BOM at the start of it...
        		stopwords = (StopWords)xstream.fromXML(in) ;
        	}
        	else {
				throw e; // expected file format not in place
			}
        }
        catch (Exception e) {
		    FileInputStream in = new FileInputStream(pathToXml);
		    byte[] b = new byte[3];
		    int read = in.read(b, 0, 3);
			if (read == 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
				// File has a BOM at the start of it...
	    	}
			// The first exception is always rethrown here, whatever the first three bytes hold.
			throw e;
		}

        // An empty file or one with no stopWord entries gives an empty string rather than null.
        if (stopwords != null && stopwords.stopWordEntry != null) {
        	Iterator iterator = stopwords.stopWordEntry.iterator();
        	while (iterator.hasNext()) {
        		stopwordsAsString.append(iterator.next());
        		// Every entry, the last included, is followed by one space, so three entries "a",
        		// "b", "c" give "a b c ".
        		stopwordsAsString.append(" ");
        	}
        }

        return stopwordsAsString.toString();
	}

	class StopWords {
		List stopWordEntry;
	}
	
	class StopWord {
		String value;
	}
    
}
