package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.client.api.SynonymGroup;
import com.ibm.ecmts.common.config.api.AllSystemProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Constants;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.util.Base64;
import com.ibm.es.nuvo.util.UTF8Properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InyoUtil {
	private static final String NOT_ENOUGH_SPACE = "There is not enough space";
	private final static String copyright = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	private static final String sourceClass = InyoUtil.class.getName();
	private final static Logger s_logger =  Logger.getLogger(sourceClass);
			
	private static volatile int nextBatchTaskId=1;
	private static volatile int nextClientId = 1;
	private static final String osName = System.getProperty("os.name", "").toLowerCase();
	private static final String osArch = System.getProperty("os.arch", "").toLowerCase();
	
	private static volatile String identifier=null;
	private static Object lock = new Object();
	
	/**
	 * Returns the collection id taken from the "index" parameter,
	 * converted to its id directory name.
	 * @param params request parameters
	 * @return the collection id, or null if there is no "index" parameter
	 */

	public static String getCollectionIdFromRequest(Hashtable params) {
		String collectionId = (String) params.get("index");
		
		if (collectionId != null) {
			collectionId = ConfigurationManager.getConfigurationManager().buildIdDirectoryName(collectionId);
		}
		
		return collectionId;
	}
	/*
	 * Return a locale based on the supplied string
	 * 
	 * @param localeString
	 */
	public static Locale getLocale(String localeString) {
		InyoTracer.entering(sourceClass,
				"getLocale");

		Locale locale = null;
		String lang = null;
		String country = null;

		if (localeString == null) {
			localeString = (Locale.ENGLISH).toString();
		}

		// Only fixed positions are read: characters 0-1 give the language and characters 3-4 give
		// the country. For example, "pt_BR" gives pt/BR. A string of one character, or an empty
		// one, falls back to English. A string of 3 or 4 characters uses only the language.
		int localeStringLength = localeString.length();
		if (localeStringLength > 1) {
			lang = localeString.substring(0, 2);
		} else {
			locale = Locale.ENGLISH;
		}

		if (localeStringLength > 4) {
			country = localeString.substring(3, 5);
			locale = new Locale(lang, country);
		} else if (lang != null) {
			// need more to get the locale
			locale = new Locale(lang);
		}

		InyoTracer.exiting(sourceClass,
				"getLocale");

		return locale;
	}
	
	/**
	 * The identifier is built once per JVM using double-checked locking on lock. Its form is
	 * MACHINE_SPECIFIC_IDENTIFIER + "_" + port + "_" + user.name. If the port cannot be read, it
	 * stays 0 and the identifier still contains "_0_".
	 */
	public static String getIdentifier() {
		if(identifier!=null) 
			return identifier;
		synchronized(lock) {
			if(identifier==null){
				AllSystemProperties system = CFG.System(); 
				String userName = System.getProperty("user.name");
				
				String id = Constants.MACHINE_SPECIFIC_IDENTIFIER;
				int port = 0;
				int securePort = 0;
				try {
					port = system.getPort();
					securePort = system.getSecurePort();
				} catch (ValidationException e) {
					s_logger.log(Level.WARNING, "Problem getting port number when creating identifier for server:" + ExtendedException.getFormattedText(e));
				}
				// Get the secure port if there isn't a non secure port value. 
				port = (port == 0) ? securePort : port;
				identifier = id+"_"+port+"_"+userName;
			}
			return identifier;
		}
	}
	
	//If property debug has value true, debug logging is switched on
	public static boolean checkDebugOn () {
		InyoTracer.entering(sourceClass,"checkDebugOn");
		String val = null;
		boolean retVal = false;
		if( ( val = System.getProperty("debug") ) != null )
			if( val.equalsIgnoreCase("true") ) retVal = true;
		InyoTracer.exiting(sourceClass,"checkDebugOn");
		InyoLogger.debug = retVal;
		return retVal;
	}
	
	//If property profile has value true
	public static boolean checkProfileOn () {
		InyoTracer.entering(sourceClass,"checkProfileOn");
		String val = null;
		boolean retVal = false;
		if( ( val = System.getProperty("profile") ) != null )
			if( val.equalsIgnoreCase("true") ) retVal = true;
		InyoTracer.exiting(sourceClass,"checkProfileOn");
		return retVal;
	}
	
	/**
	 * Hands out ids from 1 up to Integer.MAX_VALUE - 1 and then starts again at 1, so an id is
	 * never 0 or negative. The method is synchronized because the increment is a read, modify and
	 * write that volatile alone does not make atomic.
	 */
	public static synchronized int getNextBatchTaskId() {
		if (nextBatchTaskId == Integer.MAX_VALUE) {
			nextBatchTaskId = 1;
		}
		return nextBatchTaskId++;
	}
	
	public static synchronized int getNextClientId() {
		if (nextClientId == Integer.MAX_VALUE) {
			nextClientId = 1;
		}
		return nextClientId++;
	}
	
	public static String getStackTraceAsString(Throwable exception)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		//write out the exception name
		pw.print(" [ ");
		pw.print(exception.getClass().getName());
		pw.print(" ] ");
		//write out the message
		pw.print(exception.getMessage()+" ");
		//printStackTrace
		exception.printStackTrace(pw);
  		return sw.toString();
	}
	
	
	
	/** Checks if the passed character is printable
	 * 
	 * @param ch the character to be tested
   * @return true if printable, false otherwise
   * 
	 */
	static boolean isPrintableChar(char ch) {
		// Tab, CR and LF are accepted explicitly because isISOControl would otherwise reject them.
		if (ch == '\t' || ch == '\r' || ch == '\n')
			return true;
		
		Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
		return (!Character.isISOControl(ch)) &&
		    ch != '\uFFFF' &&
		    block != null &&
		    block != Character.UnicodeBlock.SPECIALS;
	}

	/** Checks if a string contains only printable chars
   * 
	 * @param str the string to be tested
   * @return true if all chars of the string are printable, 
   * false otherwise
   * 
	 */
	static boolean stringIsFullyPrintable(String str) {
		for (int i = 0; i < str.length(); ++i) {
			if (!isPrintableChar(str.charAt(i)))
				return false;
		}

		return true;
	}
	
	/**
	 * Try to turn a base64 string into a regular one.
	 * 
	 * Check if it is a base64 encoded string, if it may
	 * be, try to decode it. Otherwise, return the original string.
	 * 
	 * @param base64Str base64 String
	 * @param encoding to use
	 * 
	 * @return non-base64 representation of string or original string
	 */

	public static String base64ToString(String base64Str) {
		return base64ToString(base64Str, null);
	}

	/**
	 * Returns the input unchanged, minus any "base64:" prefix, whenever it is not valid base64,
	 * fails to decode in the given charset, or decodes to non-printable text. This keeps plain
	 * strings that happen to look like base64 from being garbled. A null input is rejected.
	 */
	public static String base64ToString(String base64Str, String encoding) {
		if (base64Str == null) {
			throw new IllegalArgumentException();
		}

		// default character set
		if (encoding == null) {
			encoding = "UTF-8";
		}

		// strip an optional "base64:" prefix
		if (base64Str.startsWith("base64:")) {
			base64Str = base64Str.substring("base64:".length());
		}

		// check to see if it is a base64 string and if not, return the base64Str
		if (!Base64.isBase64String(base64Str)) {
			return base64Str;
		}

		byte[] decodedBase64Array = null;
		// if Base64.decode fails, the original string is returned
		try {
			decodedBase64Array = Base64.decode(base64Str.toCharArray(), base64Str
		        .length());
		} catch (Exception e) {
			return base64Str;
		}

		String decodedBase64Str;
		// we have a byte array sitting here, let's see if we can turn it into
		// a String
		try {
			// A CharsetDecoder reports malformed input instead of replacing it, which is what lets
			// an invalid byte sequence fall back to the original string.
			CharsetDecoder dec = Charset.forName(encoding).newDecoder();
			decodedBase64Str = dec.decode(ByteBuffer.wrap(decodedBase64Array))
		        .toString();
		} catch (Exception e) {
			// if it can not be decoded, return the original string
			return base64Str;
		}

		if (!stringIsFullyPrintable(decodedBase64Str))
			return base64Str;

		return decodedBase64Str;
	}

	/** Return the actual bytes in an id as a string, or if the id contains
   * non-printable characters, returns the base64 representation prepended
   * with base64:
   * 
	 * @param id
	 * @return actual string in the ID or the base64 prepended with base64:
	 */
	public static String idToString(byte[] id) {
		if (id == null) {
			throw new IllegalArgumentException();
		}

		try {
			CharsetDecoder dec = Charset.forName("UTF-8").newDecoder();
			String ret = dec.decode(ByteBuffer.wrap(id)).toString();
			if (stringIsFullyPrintable(ret)) return ret;
		} catch (Exception e) {
			//if something goes wrong here, we don't care
		}
		
		return "base64:" + Base64.encode(id);
	}
	
	/**
	 * Every run of characters found in exlusions collapses into a single space. Leading excluded
	 * characters produce no space. The result never grows longer than length. For example,
	 * ("a,,b", 10, ",") gives "a b". A null str or a length of 0 or less gives "".
	 */
	public static String replaceCharsWithSingleSpace(CharSequence str, int length, String exlusions){
		StringBuilder result = new StringBuilder();
		String spaceReplacement = " ";
		
		// return nothing if there isn't anything to process
		if(str==null||length<=0){
			return "";
		}
		exlusions= exlusions==null?"":exlusions;
		
		//if the last char added was a space replacement (also avoids adding multiple replacements)
		boolean lastWasReplacement = false;
		for(int i = 0; i < str.length(); i++){
			char currentChar = str.charAt(i);
			
			//The current char should be kept in the string
			if(exlusions.indexOf(currentChar)==-1){
				result.append(currentChar);
				
				// reset the last value as it is simply a part of the string
				lastWasReplacement = false;
			}
			// otherwise replace with defined setting
			else{
				//if the current replacement exceeds the size limit due to considering adding 
				// a single space then stop processing it all together
				if((result.length()+spaceReplacement.length())>length)
					break;
				
				// if only a single space replacement allowed and it is the first char, ignore by
				// keeping lastWasReplacement as true
				//
				// if the last char was a replacement then don't add another space for multiple spaces
				if(!lastWasReplacement&&result.length()>0){
					result.append(spaceReplacement);
				}
				
				// flag the fact that there was a space replacement
				lastWasReplacement = true;
			}
			
			// stop processing if the result has reached the size limit,
			// not only does it prevent unnecessary processing but it ensures
			// that length is not exceeded
			if(result.length()>=length)
				break;
		}
		
			
		return result.toString();		
	}
	
	
	public static final boolean isWindows()
    {
		return (osName.contains("windows"));
    }

    public static final boolean isWindows64()
    {
    	return ( (osName.contains("windows")) && (osArch.contains("amd64")) );
    }

    
    public static final boolean isAIX()
    {
    	return ( ( (osName.contains("aix")) || (osName.contains("os/400")) ) );
    }
    
    public static final boolean isHPUX()
    {
    	return ( (osName.contains("hp-ux")) );
    }
    
    public static final boolean iszLinux() {
    	return ( osName.contains("linux") && osArch.contains("390") );
    }
    
    public static final boolean isLinux()
    {
    	return ( osName.contains("linux") );
    }
    
    public static final boolean isLinux64()
    {
    	return ( osName.contains("linux") && osArch.contains("amd64") );
    }   

    public static final boolean isSolaris()
    {
    	return ( osName.contains("sunos") && osArch.contains("sparc") );
    }   

    public static final boolean isPower64()
    {
    	return ( osName.contains("linux") && osArch.contains("ppc64le") );
    }   
    
    /**
     * Solaris is counted as 64-bit only through isSolaris, which also requires a sparc arch.
     */
    public static final boolean is64bit()
    {
        if (isSolaris()) return true;
        return (osArch.contains("64") || osArch.contains("s390x"));
    }

	public static int convertMemorySizeToInt(String sMemorySize) {
		long memSize = convertMemorySizeToLong(sMemorySize);
		
		// The long value is clamped into int range. For example, "4G" is 4294967296, which is more
		// than Integer.MAX_VALUE, so 2147483647 is returned and an info message is logged.
		if (memSize > Integer.MAX_VALUE) {
			memSize = Integer.MAX_VALUE;
			s_logger.log(Level.INFO, "Conversion to Integer of memory size value (" +
					sMemorySize + ") failed, result exceeds maximum integer value, maximum Integer size (" +
					Integer.MAX_VALUE + ") returned instead.");
		} else if (memSize < 0){
			memSize = 0;
			s_logger.log(Level.WARNING, "Conversion to Integer of memory size value (" +
					sMemorySize + ") failed, result is less than zero, 0 value returned instead.");
		}
		
		return (int)memSize;	
	}

	public static long convertMemorySizeToLong(String sMemorySize) {
		// first check for value invalid or doesn't start with a number, return 0
		try {
			// Returns 0 when the string is null, empty, or its first UTF-8 byte is not an ASCII
			// digit, so later parsing only ever sees input that begins with a digit.
			if ((sMemorySize == null) || (sMemorySize.getBytes("UTF-8") == null) || (sMemorySize.getBytes("UTF-8").length == 0)
					|| (sMemorySize.getBytes("UTF-8")[0] < '0')	|| (sMemorySize.getBytes("UTF-8")[0] > '9'))
				return 0;
		} catch (
				UnsupportedEncodingException e) {
			//The test is just a sanity test, if the bytes can't be retrieved it will continue and check everything
		}

		// The string is split on letters, so sp[0] holds the leading numeric part. For "1.5G",
		// sp[0] is "1.5" and the unit text is "G". A string such as "12 MB" leaves "12 " in sp[0],
		// and the Double parse then throws NumberFormatException.
		String sp[] = sMemorySize.split("[a-zA-Z]");
		// we only expect a single number in sp[0] at this point without letters
		double memorySize = new Double(sp[0]);
		// size the memory up
		// if no units specified then it should be KB
		String expression = sMemorySize.substring(sp[0].length());
		// Only the first letter of the unit is checked. A number with no unit counts as kilobytes,
		// so "512" gives 512 * 1024 = 524288. Any other letter, such as "T", leaves the number
		// unscaled.
		if (expression.length() > 0) {
			if (expression.startsWith("K") || expression.startsWith("k")) memorySize *= 1024;
			else if (expression.startsWith("M") || expression.startsWith("m")) memorySize *= (1024 * 1024);
			else if (expression.startsWith("G") || expression.startsWith("g")) memorySize *= (1024 * 1024 * 1024);
		}
		else memorySize *= 1024;

		// Check for overflow - the return value is the maximum long value
		if (memorySize > Long.MAX_VALUE){
			memorySize = Long.MAX_VALUE;
			s_logger.log(Level.INFO, "Conversion to Long of memory size value (" +
					sMemorySize + ") failed, result exceeds maximum Long value, maximum Integer size (" +
					Integer.MAX_VALUE + ") returned instead.");
		} else if (memorySize < 0){
			memorySize = 0;
			s_logger.log(Level.WARNING, "Conversion to Long of memory size value (" +
					sMemorySize + ") failed, result is less than zero, 0 value returned instead.");
		}
		
		// The value is cut down to a whole number, not rounded. "1.5k" gives 1536.0, which becomes
		// 1536.
		return (long)memorySize;	
	}
	
	  /*
		 * Return the list of all supported language codes
		 */
		public static String[] getSupportedLanguagesCodes(String rawSupportedLanguages) { 
			// Each entry is written as code=description and the entries are separated by commas.
			// For example, "en=English,de=German" gives codes {"en","de"}. An entry with no "="
			// makes getSupportedLanguagesDesc throw ArrayIndexOutOfBoundsException.
			String[] supportedLanguagesArray = rawSupportedLanguages.split(",");
			String[] supportedLanguagesCodes = new String[supportedLanguagesArray.length];
			String[] lang;
			for (int i=0;i<supportedLanguagesArray.length;i++){
				lang = supportedLanguagesArray[i].split("=");
				supportedLanguagesCodes[i] = lang[0];
			}
			return supportedLanguagesCodes;
		}
		
		/*
		 * Return the list of all language descriptions
		 */
		public static String[] getSupportedLanguagesDesc(String rawSupportedLanguages) {
			String[] supportedLanguagesArray = rawSupportedLanguages.split(",");
			String[] supportedLanguagesDescs = new String[supportedLanguagesArray.length];
			String[] lang;
			for (int i=0;i<supportedLanguagesArray.length;i++){
				lang = supportedLanguagesArray[i].split("=");
				supportedLanguagesDescs[i] = lang[1];
			}		
			return supportedLanguagesDescs;
		}
		
		/*
		 * Return the language name of a given lang code
		 */
		public static String getSupportedLanguagesName(String name) {
			// When the configuration lookup throws, supportedLanguagesArray stays null and the
			// loop below throws NullPointerException.
			String[] supportedLanguagesArray = null;
			try {
				supportedLanguagesArray = CFG.System().getSupportedLanguages().split(",");
			} catch (ValidationException e) {
			}
			String[] lang;
			for (int i=0;i<supportedLanguagesArray.length;i++){
				lang = supportedLanguagesArray[i].split("=");
				if (name.equals(lang[0]))
					return lang[1];
			}
			return "";
		}
		
		public static long getFolderSpace(File folder, boolean includeSubfolders) throws IOException
		{
			String name = folder.getName();
			long size = 0;

		    // Folder name cannot be "." or "..", folder  has to be directory
			if (!name.equals(".") && !name.equals("..")) {
				if (folder.isDirectory()) {
					File[] files = folder.listFiles();
					if (files != null) {
					    for (int i = 0; i < files.length; i++ ) {
					        if (files[i].isDirectory()) {
					        	if (includeSubfolders) size += getFolderSpace(files[i], true);
							} else {
						        size += files[i].length();
						    }
						}
					}
				}
			}
			return size;
		}
		
		public static String getJavaDetails()
		{
			String versionDetails = "";
			versionDetails = System.getProperty("java.vm.name") + " ";
			versionDetails += System.getProperty("java.version");
			versionDetails += " JVM: " + System.getProperty("java.vm.version");
			versionDetails += " JVMInfo: " + System.getProperty("java.vm.info");
			versionDetails += " JVMRuntimeVersion: " + System.getProperty("java.runtime.version");
			return (versionDetails);
		}
	
	public static String numberOfBytesToPrintableStringWithBytes(long numBytes){
		String units[] = {"KB", "MB", "GB"}; 
		int i = -1;

		double dNumBytes = numBytes; 
		// Divides by 1024 until the value drops below 1024, never going past GB. For example, 1536
		// gives "1.50 KB". Values under 1024, negatives included, are shown as plain bytes.
		while (dNumBytes >= 1024 && i < units.length - 1) {
			dNumBytes /= 1024; 
			i++; 
		} 

		if (i < 0){
			return numBytes + " bytes";
		}

		DecimalFormat df = new DecimalFormat("#.00");

		return numBytes + " bytes (" + df.format(dNumBytes) + " " + units[i] + ")";
	}
	
	public static String numberOfBytesToPrintableString(long numBytes){
		String units[] = {"KB", "MB", "GB"}; 
		int i = -1;

		double dNumBytes = numBytes; 
		while (dNumBytes >= 1024 && i < units.length - 1) {
			dNumBytes /= 1024; 
			i++; 
		} 

		if (i < 0){
			return numBytes + " B";
		}

		DecimalFormat df = new DecimalFormat("#.00");

		return df.format(dNumBytes) + " " + units[i];
	}

	/**
	 * @param fileName path of the synonym XML file
	 * @return the synonym groups that contain more than one synonym
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static List<SynonymGroup> loadSynonymFile(String fileName)
			throws ParserConfigurationException, SAXException, IOException {
		if (fileName == null || fileName.length() == 0)
			throw new IllegalArgumentException("Synonym file name is undefined");
		File fXmlFile = new File(fileName);
		if (!fXmlFile.exists() || fXmlFile.isDirectory()) {
			throw new IllegalArgumentException("Invalid synonym file name: " + fileName);
		}
		// These parser features turn off external entity and external DTD loading before parsing.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
		// do not resolve external entities or external DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder(); 
		Document doc = dBuilder.parse(fXmlFile); 
		doc.getDocumentElement().normalize();
		NodeList nList = doc.getElementsByTagName("synonymgroup"); 
		List<SynonymGroup> synonymGroups = new ArrayList<SynonymGroup>();
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp); 
			if (nNode.getNodeType() == Node.ELEMENT_NODE) { 
				SynonymGroup synonymGroup = new SynonymGroup();
				Element eElement = (Element) nNode;
				// Each synonym element's value is taken from its first child node, so an empty
				// <synonym/> makes nValue null and causes a NullPointerException. Groups with
				// fewer than two synonyms are dropped.
				int numWords = eElement.getElementsByTagName("synonym").getLength();
				for (int i = 0; i < numWords; i++) {
					Node nValue =( eElement.getElementsByTagName("synonym").item(i)).getChildNodes().item(0);
					synonymGroup.add(nValue.getNodeValue());
				}
				if (synonymGroup.size() > 1) {
					synonymGroups.add(synonymGroup);
				}
			}
		}
		return synonymGroups;
	}
	
	/*
	 * this update path is for config to log files
	 */
	public static void updateLoggingPath(String filePath, String logPath) throws RestartRequiredException, IOException {
		UTF8Properties prop = new UTF8Properties();
		prop.readAnnotated(filePath);
		for (Enumeration keys = prop.keys(); keys.hasMoreElements(); ) {
			String propKey = keys.nextElement().toString();
			// Any key ending in "pattern" that also contains "logging" has its directory replaced
			// by logPath while its file name is kept. For example, "/old/dir/app.log" with logPath
			// "/new" becomes "/new/app.log", and a value with no "/", such as "app.log", becomes
			// "/new/app.log" as well.
			if (propKey.endsWith("pattern") && propKey.contains("logging")) {
				String fullPath = prop.getProperty(propKey);
				int lastSeperatorIndex = prop.getProperty(propKey).lastIndexOf("/");
				prop.setValue(propKey.toString(), logPath + "/" + fullPath.substring(lastSeperatorIndex + 1));
			}
		}
		prop.writeAnnotated(filePath);
	}
	
	/**
	 * The format is, for each row, a short giving the count, followed by each string as a short
	 * giving its UTF-8 byte length and then the bytes. Counts and lengths above 32767 would read
	 * back as negative in parseStringMultiArray, because readShort is signed. A null array gives
	 * an empty byte array.
	 */
	public static byte[] serializeStringMultiArray(String[][] strArrArr) {
		if (strArrArr == null) return new byte[0];
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteArray);
		try {
			for (String[] line : strArrArr) {
				out.writeShort(line.length);
				for (String str : line) {
					byte[] utf8str = str.getBytes("UTF-8");
					out.writeShort(utf8str.length);
					out.write(utf8str);
				}
			}
			out.flush();
			out.close();
			
		} catch (UnsupportedEncodingException e) {
			// ignored
		}  catch (IOException e) {
			// ignored
		}
			
		return byteArray.toByteArray();
	}
	
	public static String[][] parseStringMultiArray(byte[] arr) {
		if (arr == null) return new String[0][0];
		ByteArrayInputStream byteArray = new ByteArrayInputStream(arr);
		DataInputStream in = new DataInputStream(byteArray);
		try {
			List<String[]> lines = new ArrayList<String[]>();
			// Reads rows until the input runs out. Truncated input makes readShort throw
			// EOFException, and null is returned in that case.
			while (in.available() > 0) {
				int lineLength = in.readShort();
				String[] line = new String[lineLength];
				for (int i=0; i<lineLength; i++) {
					int strLength = in.readShort();
					byte[] utf8str = new byte[strLength];
					in.read(utf8str);
					line[i] = new String(utf8str, "UTF-8");
				}
				lines.add(line);
			}
			String[][] linesArr = new String[lines.size()][];
			return lines.toArray(linesArr);
		} catch (IOException e) {
			return null;
		}
	}
	
	public static int longToHash(Long number) {
		// This mixes the high and low 32 bits in the same way Long.hashCode does. A null number
		// throws NullPointerException when it is unboxed.
		return (int) (number ^ (number >>> 32));
	}
	
	static int hexToInt(char ch) {
		int val = ch - '0';
		if (0 <= val && val <= 9) return val;
		
		val = ch - 'a' + 10;
		if (10 <= val && val <= 15) return val;
		
		val = ch - 'A' + 10;
		if (10 <= val && val <= 15) return val;
		
		throw new IllegalArgumentException("Invalid hex value: " + ch);
	}
	
	public static byte[] hexToBinary(String str) {
		// An odd-length string ignores its last character. For example, "ABC" gives one byte,
		// 0xAB. Characters that are not hex throw IllegalArgumentException.
		byte[] ret = new byte[str.length()/2];
		
		for (int i=0; i < str.length()-1; i+=2) {
			char first = str.charAt(i);
			char second = str.charAt(i+1);
			
			int firstInt = hexToInt(first);
			int secondInt = hexToInt(second);
			
			ret[i/2] = (byte) (firstInt*16 + secondInt);
		}
		
		return ret;
	}
	
	static final char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	public static String binaryToHex(byte[] buf) {
		StringBuilder str = new StringBuilder(buf.length * 2);
		for (int i=0; i < buf.length; i++) {
			// The & 0xf mask keeps sign extension of a negative byte from producing an
			// out-of-range index. For example, (byte)0xF0 >> 4 is -1, and masking gives 15.
			int first = buf[i] >> 4 & 0xf;
			int second = buf[i] & 0xf;
			
			str.append(hexChars[first]).append(hexChars[second]);
		}
		
		return str.toString();
	}
	
	public static String binaryToArray(byte[] buf) {
        StringBuilder str = new StringBuilder();
        for (int i=0; i < buf.length; i++) {
            str.append(buf[i] + ", ");
        }
        return str.toString();
    }
	
	public static boolean isOutOfDiskSpace(IOException ioe){
		String exceptionMessage = ioe.getMessage();
		// if message contains the there is not enough space there is a chance we ran out of disk space
		if(exceptionMessage!=null && exceptionMessage.contains(NOT_ENOUGH_SPACE)){
			return true;
		}
		
		return false;
	}
	
	public static InyoException createOutOfDiskSpaceException(IOException ioe){
		return new OutOfTempDiskSpaceException(ioe);
	}
	
	/**
	 * Prints the time passed from startTime till now
	 * @param startTime start time in milliseconds
	 * @return the elapsed time in days, hours, minutes and seconds
	 */
	
	static final long SECONDS_PER_MINUTE = 60;
	static final long MINUTES_PER_HOUR = 60;
	static final long HOURS_PER_DAY = 24;
	
	public static String printTimePeriod(long startTime) {
		String ret = "";
		
		// Whole seconds since startTime are split into days, hours, minutes and seconds. For
		// example, 90061000 ms gives 1 day(s), 1 hour(s), 1 minute(s), 1 second(s).
		long periodSec = (System.currentTimeMillis() - startTime) / 1000;
		
		long days = periodSec / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY);
		periodSec -= days * (SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY);
		
		long hours = periodSec / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR);
		periodSec -= hours * (SECONDS_PER_MINUTE * MINUTES_PER_HOUR);
		
		long minutes = periodSec / (SECONDS_PER_MINUTE);
		periodSec -= minutes * (SECONDS_PER_MINUTE);
		
		long seconds = periodSec;
		
		ret += days + " day(s)" + ", " + hours + " hour(s)" + ", " + minutes + " minute(s)" + ", " + seconds + " second(s)";
		
		return ret;
	}
}
