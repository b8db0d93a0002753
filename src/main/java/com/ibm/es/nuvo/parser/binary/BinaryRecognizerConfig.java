/*
 * Holds the binary recognizer's settings and its list of file signatures in static fields, so
 * every instance and caller shares one copy. loadConfiguration maps XML paths to the names of
 * setter methods on this class and on MagicNumber, then parses the stream into a new instance,
 * whose instance setters write the shared static state. toXML writes that state back out in the
 * same element layout. getSignaturesTrie builds a Trie from the signature list on first use and
 * caches it, so signatures should be loaded before that first call.
 */
package com.ibm.es.nuvo.parser.binary;

import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;
import com.ibm.es.nuvo.util.parser.Parser;

import java.io.InputStream;
import java.util.ArrayList;

public class BinaryRecognizerConfig 
{
	private static final int DEFAULT_ENCODING_DETECTION_CONFIDENCE = 30; // default value
	private static final int DEFAULT_DATA_BUFFER_SIZE = 2000;  // default value
	/**
	 * Stays null until the first signature element is read, so getSignatures can return null.
	 */
	private static ArrayList<MagicNumber> signatures = null;
	/**
	 * Built by getSignaturesTrie on first use; signatures added after that are not in the cached
	 * trie.
	 */
	private static Trie signaturesTrie = null;
	
	// parameters
	private static int encodingDetectionConfidence = DEFAULT_ENCODING_DETECTION_CONFIDENCE;
	private static int dataBufferSize = DEFAULT_DATA_BUFFER_SIZE;
	
	public static ArrayList<MagicNumber> getSignatures()
	{
		return signatures;
	}
		
	/**
	 * Builds the trie once from the current signature list and returns the cached one on every
	 * later call; it needs signatures to be non-null on the first call.
	 */
	public static Trie getSignaturesTrie()
	{
		if (signaturesTrie == null)
		{
			Trie lSignaturesTrie = new Trie();
			
			for (MagicNumber item : signatures)
			{
				lSignaturesTrie.addWord(item);
			}
			
			// The shared field is set only after every signature has been added, so the cache
			// never points at a half-built trie.
			signaturesTrie = lSignaturesTrie;
		}
		
		return signaturesTrie;
	}	
	

	/**
	 * Load the configuration file
	 * @param is the input stream of configuration file
	 * @return the configuration object
	 * @throws ParseException
	 */
	public static BinaryRecognizerConfig loadConfiguration(InputStream is)
		throws ParseException 
	{
		Parser parser = new Parser();
		
		ParseTree tree = new ParseTree();
		tree.addSetSubcomponent("/binaryRecognizer/parameters", "setParameters");
		tree.addCallMethod("/binaryRecognizer/parameters/encodingDetectionConfidence", "setEncodingDetectionConfidence");
		tree.addCallMethod("/binaryRecognizer/parameters/textBufferSize", "setTextBufferSize");
		// Each signature element gets a fresh MagicNumber from buildFileSignature, and the nested
		// paths below name that object's setters.
		tree.addSetSubcomponent("/binaryRecognizer/signatures/signature", "buildFileSignature");
		tree.addCallMethod("/binaryRecognizer/signatures/signature/name", "setName");
		tree.addCallMethod("/binaryRecognizer/signatures/signature/mimeType", "setMimeType");
		tree.addCallMethod("/binaryRecognizer/signatures/signature/magic_number", "setSignature");
		tree.addCallMethod("/binaryRecognizer/signatures/signature/start_position", "setStart");		
				
		BinaryRecognizerConfig config = new BinaryRecognizerConfig();

		parser.parse(is, tree, config);
		
		return config;
	}
	
	/**
	 * Write the structure to a XML string
	 * @return return the XML string
	 */
	public static String toXML()
	{
		XMLTagger tagger = new XMLTagger();
		
		// Each value is written as element text and then followed by a newline, so the output has
		// one element per line.
		tagger.startPI("version = 1.0 encoding=\"UTF-8\"");
		tagger.endPI();
		
		tagger.writeText("\n");
		tagger.startElement("binaryRecognizer");
		tagger.writeText("\n");		
		
		tagger.startElement("parameters");
		tagger.writeText("\n");
		tagger.startElement("encodingDetectionConfidence");
		tagger.writeText(getEncodingDetectionConfidence() + "");
		tagger.endElement("encodingDetectionConfidence");
		tagger.writeText("\n");
		tagger.endElement("parameters");
		tagger.writeText("\n");
		
		// Each parameter is written inside its own parameters element.
		tagger.startElement("parameters");
		tagger.writeText("\n");
		tagger.startElement("textBufferSize");
		tagger.writeText(getTextBufferSize() + "");
		tagger.endElement("textBufferSize");
		tagger.writeText("\n");
		tagger.endElement("parameters");
		tagger.writeText("\n");
		
		if (signatures != null)
	    {
	      tagger.startElement("signatures");

	      for (int i = 0; i < signatures.size(); i++) 
	      {
	    	MagicNumber item = signatures.get(i);
	        tagger.startElement("signature");
	        tagger.writeText("\n");
	        
	        if (item.getName() != null)
	        {
	        tagger.startElement("name");
	        tagger.writeText(item.getName());
	        tagger.endElement("name");
	        tagger.writeText("\n");
	        }
	        
	        if (item.getMimeType() != null)
	        {
	        tagger.startElement("mimeType");
	        tagger.writeText(item.getMimeType());
	        tagger.endElement("mimeType");
	        tagger.writeText("\n");
	        }	
	        
	        // The start position is always written because it is an int that defaults to 0, while
	        // name, MIME type and pattern are skipped when null.
	        tagger.startElement("start_position");
	        tagger.writeText(item.getStart() + "");
	        tagger.endElement("start_position");
	        tagger.writeText("\n");	    	  	    	  
	        
	        if (item.getSignature() != null)
	        {
	        tagger.startElement("magic_number");
	        String signature = "";
	        char[] hexChars = bytesToHex(item.getSignature());
		    // Puts a space after every second hex digit, e.g. bytes 0x50 0x4B give "504b" and then
		    // "50 4b ", which MagicNumber.setSignature splits back into the same two bytes.
		    for (int j = 0; j < hexChars.length; j++) 
		    {
		    	if (j % 2 != 0)
		    	    signature += hexChars[j] + " ";
		    	else
		    		signature += hexChars[j];
		    }
	        tagger.writeText(signature);
	        tagger.endElement("magic_number");
	        tagger.writeText("\n");
	        }
	        	
	        tagger.endElement("signature");
	        tagger.writeText("\n");
	      }
	      
	      tagger.endElement("signatures");
	      tagger.writeText("\n");
	    }					
		
		tagger.endElement("binaryRecognizer");
		tagger.writeText("\n");
		
		return tagger.getXML();
	}
	
	/**
	 * Returns this config, so the parameter values inside a parameters element are set on the same
	 * object.
	 */
	public BinaryRecognizerConfig setParameters()
	{
		return this;
	}	
	
	public static int getEncodingDetectionConfidence()
	{
		return encodingDetectionConfidence;
	}
	
	public static int getTextBufferSize()
	{
		return dataBufferSize;
	}	
	
	public void setTextBufferSize(String textBufferSize)
	{
		// Integer.parseInt throws NumberFormatException on non-numeric text, and the value is
		// written to the shared static field.
		dataBufferSize = Integer.parseInt(textBufferSize);
	}	
	
	public void setEncodingDetectionConfidence(String encodingDetectionConfidence)
	{
		BinaryRecognizerConfig.encodingDetectionConfidence = Integer.parseInt(encodingDetectionConfidence);
	}
	
	/**
	 * Appends a new empty MagicNumber and returns it for the nested elements to fill, so list
	 * order follows document order.
	 */
	public MagicNumber buildFileSignature() 
	{
	    if (signatures == null)
	    	signatures = new ArrayList<MagicNumber>();
	    
	    MagicNumber item = new MagicNumber();
	    signatures.add(item);
	    
	    return item;
	}	
	
	private final static char[] kDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	public static char[] bytesToHex(byte[] raw) 
	{
		final int length = raw.length;
		final char[] hex = new char[length * 2];
		for (int i = 0; i < length; i++) 
		{
			// Maps a signed byte into 0 to 255, e.g. -1 becomes 255, giving high index 15 and low
			// index 15, so "ff"; 0x4B (75) gives 4 and 11, so "4b".
			final int value = (raw[i] + 256) % 256;
			final int highIndex = value >> 4;
			final int lowIndex = value & 0x0f;
			hex[i * 2 + 0] = kDigits[highIndex];
			hex[i * 2 + 1] = kDigits[lowIndex];
		}
		return hex;
	}	
}
