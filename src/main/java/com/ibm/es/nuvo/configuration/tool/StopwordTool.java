package com.ibm.es.nuvo.configuration.tool;

import com.ibm.dltj.builder.DictionaryBuilder;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.logging.LogManagerLoader;
import com.ibm.es.nuvo.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * Stop words admin tool 
 * <br> Will use logging to report general progress of the tool if the logger is enabled. 
 */
public class StopwordTool 
{
	private static String s_className = StopwordTool.class.getName();	
	private static final Logger s_logger = Logger.getLogger( s_className );
	/**
	 * This is static, so a locale set by one instance through importStopwords or -locale affects
	 * messages from all instances.
	 */
	private static Locale s_locale = Locale.ENGLISH; // may be overridden by the -locale argument or importStopwords

	/**
	 * A null array makes writeToOutput skip adding arguments, for messages that have no
	 * placeholders.
	 */
	private static final String[] NO_ARGS = null;
	private static final String XSD_FILENAME = "stopwordsJFrost.xsd";
	public static final String XML_FILENAME_SUFFIX = "-Stw.xml"; 
	private static final String DIC_FILENAME_SUFFIX = "-Stw.dic";

	private String m_resourcePath_as_input_on_cmdline = "";     // this is the working directory
	private String m_resourcePath = "";                         // this is the working directory with a "/" appended if necessary
	private String m_XSDFile = "";
	private String m_configPath = "";
	
	// used to support API flow
	private boolean isToolMode = true;
	 // to support automated testing
	private static boolean testMode = false;
	private SAXParserFactory saxParserFactory = null;
	private SAXParser saxParser = null;
	//To parse XML file and check if valid
	private StopWordToolSAXParserHandler stopWordSaxHandler = new StopWordToolSAXParserHandler();  
    
	/**
	* StopwordTool:
	* Entry point into Stopword Admin Tool
	* - creates & executes a StopwordTool instance
	* 
	* @param args String[]
	*  Syntax: StopwordTool <OPTIONS> <working-dir> 
	*      -locale <locale>        (optional)
	*      -configpath <path>      (optional)
	*      -help                   (optional)
	*      working-dir             (required)
	* If the config path is not supplied, the configuration path is expected to be found at ../config
	* or at package/config depending upon whether the current path is the install environment or 
	* the development environment.
	*
	* Note: This version creates/populates Stopword Dictionary within the working directory
	*/
	public StopwordTool(boolean mode){
		// The mode decides whether messages also go to stdout; logging happens in both modes.
		isToolMode = mode;
	}
	
	public static void main(String[] args)
	{
		
		// load logging configuration
		LogManagerLoader.getInstance().load( true );        

		// Create StopwordTool instance
		StopwordTool tool = new StopwordTool(true);
		
		// Exit if the arguments are invalid
		if(!tool.readAndValidateArgs( args ))
		{
            if( testMode )
                throw new IllegalArgumentException(); // needed to avoid VM shutdown when automated testing
			System.exit( 1 );
		}
		tool.execute();
	}

	/**
	 * Run StopwordTool using parameters passed in by user and fail silently utilize logging.
	 */
	private void execute()
	{
		String xmlFile = "";
		String dicFile = "";
		boolean canContinue = false;
		String backupFileName = "";
		String currentLanguageKey = "";
		String currentLanguageName = "";
		
		CFG.init(new File(m_configPath), CFG.RuntimeMode.CLI );
		CFG.setLocale( s_locale.getLanguage() );
		
	
		// get supported languages by the machine
		String supportedLanguagesStr = "";		
		// If the supported languages cannot be read, the string stays empty and the language loop
		// may find nothing to do.
		try{
			supportedLanguagesStr = CFG.System().getSupportedLanguages();
		}catch (ValidationException e) {}
		
		String[] languageKeys = InyoUtil.getSupportedLanguagesCodes(supportedLanguagesStr);
		String[] languageNames = InyoUtil.getSupportedLanguagesDesc(supportedLanguagesStr);
		
		// iterate through supported languages
		for (int i = 0; i < languageKeys.length; i++)
		{
			// Keys are trimmed but names are not. The key and name arrays are read with the same
			// index, so they must stay aligned.
			currentLanguageKey = languageKeys[i].trim();
			currentLanguageName = languageNames[i];
			
			// do not process 'generic' or empty 
			if (currentLanguageKey.equals("generic") || 
					currentLanguageKey.equals(""))
				continue;
			
			// reset canContinue indicator
			canContinue = false;
			backupFileName = "";

			writeEmptyLineToConsole();
			writeToOutput(  "G0303I.STOPWORD_TOOL_CURRENT_LANGUAGE", 
							new String[]{currentLanguageKey + " (" + currentLanguageName + ")"}, 
							Level.INFO );			

			// For example, with working directory "/work/" and key "en", this gives
			// "/work/en-Stw.xml" and "/work/en-Stw.dic".
			xmlFile = m_resourcePath + currentLanguageKey + XML_FILENAME_SUFFIX;
			dicFile = m_resourcePath + currentLanguageKey + DIC_FILENAME_SUFFIX;
			
			if (isDictBuildNeeded( xmlFile, dicFile ))
			{
				// Backup dic file if exists
				if (fileExists(dicFile))
				{
					writeToOutput( "G0304I.STOPWORD_TOOL_BACKING_UP_CURRENT_DICTIONARY", NO_ARGS, Level.INFO );
					// The backup is a rename, not a copy, so after this call the dictionary path
					// is empty until the builder writes a new file.
					backupFileName = backupExistingFile( dicFile );
					if (!backupFileName.equalsIgnoreCase(""))
					{
						canContinue = true;
					}
					else
					{
						writeToOutput(  "G0305I.STOPWORD_TOOL_CANNOT_BACK_UP_NOT_BUILDING_NEW", 
										NO_ARGS, 
										Level.INFO );
					}
				}
				else
				{
					canContinue = true;
				}
				
				// Now create dictionary
				if (canContinue)
				{	
					// Validate Stopword file and continue if valid
					canContinue = ValidateStopwordsFile( xmlFile );
				}
				if (canContinue)
				{
					createDicFile( xmlFile, dicFile );
					// Check dic file was created
					File newDicFile = new File(dicFile);
					// DictionaryBuilder.main returns nothing, so checking whether the file exists
					// is the only success test. This works because any old dictionary was renamed
					// away above, so a file here can only be the new build.
					if (!newDicFile.exists())
					{
						// Write error and restore backup
						writeToOutput(  "G0320E.DICTIONARY_FILE_NOT_GENERATED", 
								new String[]{dicFile, xmlFile, m_resourcePath_as_input_on_cmdline}, 
								Level.SEVERE );
						// An empty name means no dictionary existed before, so there is nothing to
						// restore.
						if (!backupFileName.equalsIgnoreCase(""))
						{
							// Restore backup
							writeToOutput( "G0321I.RESTORING_DICTIONARY_FILE", NO_ARGS, Level.INFO );
							try
							{
								File backedUpDicFile = new File(backupFileName);
								backedUpDicFile.renameTo(newDicFile);
							}
							catch (Exception e)
							{
								writeToOutput(  "G0322E.DICTIONARY_FILE_NOT_RESTORED", 
										new String[]{dicFile, backupFileName}, 
										Level.SEVERE );
							}
						}
					}
					//else save updated stopwords list (xml file) at the following location
					else
					{
						// After a successful build, the source list is copied into
						// CurrentStopwordLists beside it. A copy failure is only logged and does
						// not undo the build.
						String updatesDataDirectory = new File(xmlFile).getParent()+ File.separator+"CurrentStopwordLists";
						if(!(new File(updatesDataDirectory).exists()))
						{
							new File(updatesDataDirectory).mkdir();
						}
						try 
						{
							FileUtils.copyFile(new File(xmlFile), new File(updatesDataDirectory + File.separator +new File(xmlFile).getName()));
						} 
						catch (ExtendedException ex) {
							s_logger.log(Level.WARNING, "Failed to save xml file:"+new File(xmlFile).getName()+"under "+updatesDataDirectory);
						}
					}				
				}
			}
		}
		
		writeEmptyLineToConsole();
		if(isToolMode)
			writeToOutput( "G0306I.STOPWORD_TOOL_DONE_TOOL_FLOW", NO_ARGS, Level.INFO );
		else
			writeToOutput( "G0307I.STOPWORD_TOOL_DONE_API_FLOW", NO_ARGS, Level.INFO );
	}

	private void InitSaxPrser() {
		// [1] check saxParser was already initialized
		if ( saxParser != null && saxParserFactory != null )	return;
		
		// [2] create SAXParserFactory and SAXParser
		try {
			// Obtain a new instance of a SAXParserFactory
			saxParserFactory = SAXParserFactory.newInstance();
			
			// Do not resolve external entities or load external DTDs
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			// Create new parser
			saxParser = saxParserFactory.newSAXParser();	
		} 
		catch ( Exception e ) {
			// On failure saxParser stays null, and both validators then return false without
			// parsing.
			writeToOutput(  "G0358E.STOPWORD_TOOL_CANNOT_INITIALIZE_XML_PARSER", NO_ARGS, Level.SEVERE );		
		}
	}
	
	/** 
	 * Import Stopwords from memory (api call flow) and utilize logging.
	 * 
	 * @param language
	 *  Name of the language to update stop words
	 * @param data
	 *  Content of the stopwords file in string format
	 * 
	 * @return true if dictionary has been built with the correct data
	 */   
	public boolean importStopwordsForLanguage(String language, String data)
	{
		boolean success = false;

		String updatesDataDirectory = ConfigurationManager.getStopwordDictionaryPath()+File.separator+"CurrentStopwordLists";
		String xmlFileFullPath = updatesDataDirectory + File.separator + language + XML_FILENAME_SUFFIX;
		// The language code is joined straight into two file paths. Both targets must stay inside
		// their directories before anything is written; a code such as "../x" is rejected here.
		if (!isInsideDirectory(updatesDataDirectory, xmlFileFullPath) ||
				!isInsideDirectory(ConfigurationManager.getStopwordDictionaryPath(),
						ConfigurationManager.getStopwordDictionaryPath()+File.separator+language+DIC_FILENAME_SUFFIX))
		{
			return false;
		}
		if(!(new File(updatesDataDirectory).exists()))
		{
			new File(updatesDataDirectory).mkdir();
		}
		
		try{
			// The list is written to disk before building, because the builder reads its input
			// from a file. A write failure is printed and the build still goes ahead.
			FileUtils.stringToFile(data,xmlFileFullPath, "UTF-8");
		}
		catch (IOException e){
			System.out.println("Exception: "+ExtendedException.getFormattedText(e));
		}
		
			
		String dicFile = ConfigurationManager.getStopwordDictionaryPath()+File.separator+language+DIC_FILENAME_SUFFIX;
		
		boolean canContinue = false;
		String backupFileName = "";
		
		// Get paths of the dictionary file and the XSD file from config
		backupFileName = "";
		
		dicFile = ConfigurationManager.getStopwordDictionaryPath()+File.separator+language+DIC_FILENAME_SUFFIX;
		// The XSD path is set from configuration here, because createDicFile reads m_XSDFile and
		// this flow never goes through the argument parsing.
		m_XSDFile = ConfigurationManager.getStopwordDictionaryPath()+File.separator+XSD_FILENAME;
		
		// Backup dic file if exists
		if (fileExists(dicFile))
		{
			writeToOutput( "G0304I.STOPWORD_TOOL_BACKING_UP_CURRENT_DICTIONARY", NO_ARGS, Level.INFO );
			
			backupFileName = backupExistingFile( dicFile );
			if (!backupFileName.equalsIgnoreCase(""))
			{
				canContinue = true;
			}
			else
			{
				writeToOutput(  "G0305I.STOPWORD_TOOL_CANNOT_BACK_UP_NOT_BUILDING_NEW", 
						NO_ARGS, 
						Level.INFO );
			}
		}
		else
		{
			canContinue = true;
		}
		if (canContinue)
		{
			// Now create dictionary
			success = true;
			createDicFile( xmlFileFullPath, dicFile );
			// Check dic file was created
			File newDicFile = new File(dicFile);
			if (!newDicFile.exists())
			{
				success = false;
				// Delete the stored XML file
 				try {
 					// On a failed build, the stored list is removed so CurrentStopwordLists does
 					// not hold a list that never became a dictionary.
 					com.ibm.es.nuvo.util.FileUtils.deleteFile(new File(xmlFileFullPath));
 				} catch (ExtendedException ex) {}
				// Write error and restore backup
				writeToOutput(  "G0320E.DICTIONARY_FILE_NOT_GENERATED", 
						new String[]{dicFile,xmlFileFullPath,m_resourcePath_as_input_on_cmdline}, 
						Level.SEVERE );
				if (!backupFileName.equalsIgnoreCase(""))
				{
					// Restore backup
					writeToOutput( "G0321I.RESTORING_DICTIONARY_FILE", NO_ARGS, Level.INFO );
					try
					{
						File backedUpDicFile = new File(backupFileName);
						backedUpDicFile.renameTo(newDicFile);
					}
					catch (Exception e)
					{
						writeToOutput(  "G0322E.DICTIONARY_FILE_NOT_RESTORED", 
								new String[]{dicFile, backupFileName}, 
								Level.SEVERE );
					}
				}
			}
			else{
				// clear the tokenizer pool to avoid multiple versions of stop words
				GlobalSystem.getSingleInstance().getRuntimeTokenizerPool().clear();
			}
		}					

		if( isToolMode )
			writeToOutput( "G0306I.STOPWORD_TOOL_DONE_TOOL_FLOW", NO_ARGS, Level.INFO );
		else
			writeToOutput( "G0307I.STOPWORD_TOOL_DONE_API_FLOW", NO_ARGS, Level.INFO );
		
		return success;
	}
	
	/** import stop words from a working directory and utilize logging.
	 * @param path : String
	 *      The working directory absolute path
	 *      
	 * @param locale : String
	 *      The locale that the dic file will be built in
	 *    
	 */    
	public void importStopwords( String path, String locale )
	{
		// resolve locale
		s_locale = InyoUtil.getLocale( locale );
			
		// Set m_resourcePath and add trailing separator if needed.
		m_resourcePath = path;
		m_resourcePath_as_input_on_cmdline = m_resourcePath;
		// Paths are later built by simple string joining, so a separator must end the directory.
		// The text as typed is kept separately for messages.
		if (!m_resourcePath.endsWith("/") && !m_resourcePath.endsWith("\\"))
		{
			m_resourcePath = m_resourcePath + "/";
		}

		// Set XSD file full path and ensure file exists
		m_XSDFile = m_resourcePath + XSD_FILENAME;
		File f = new File(m_XSDFile);
		// The XSD must be in the working directory, because createDicFile passes it to the
		// builder.
		if (!f.exists())
		{
			// Write error and exit program
			writeToOutput(  "G0319E.STOPWORD_TOOL_WORKING_DIRECTORY_INVALID", 
					new String[]{m_resourcePath_as_input_on_cmdline, XSD_FILENAME, XSD_FILENAME}, 
					Level.SEVERE );
			return;
		}
		
		writeToOutput( "G0302I.STOPWORD_TOOL_WORKING_DIRECTORY", new String[]{m_resourcePath_as_input_on_cmdline}, Level.INFO );
		execute();
	}
	
	/**
	* @param xmlFileName String
	*      Name of the XML stop words database 
	* @param dicFileName String
	*      Name of the stop words dictionary
	* @return true:  the dic file needs to be built or updated;
	*         false: otherwise
	*/
	private boolean isDictBuildNeeded(String xmlFileName, String dicFileName)
	{		
		File xmlFile = new File(xmlFileName);
		File dicFile = new File(dicFileName);
		boolean xmlFileExists = xmlFile.exists();
		boolean dicFileExists = dicFile.exists();
		
		// Explain situation
		if (!xmlFileExists)
		{
			writeToOutput(  "G0307W.STOPWORD_TOOL_XML_FILE_DOES_NOT_EXIST", 
					new String[]{xmlFileName}, 
					Level.WARNING );
		}
		if (!dicFileExists)
		{
			writeToOutput(  "G0308W.STOPWORD_TOOL_DICTIONARY_FILE_DOES_NOT_EXIST", 
					new String[]{dicFileName}, 
					Level.WARNING );
		}
		
		// Determine if dic needs to be built or not
		if (xmlFileExists && !dicFileExists)
		{
			// Write message and return true
			writeToOutput(  "G0309I.STOPWORD_TOOL_NO_DICTIONARY_FILE_WILL_COMPILE_ONE", 
					NO_ARGS, 
					Level.INFO );
			return true;
		}
		else if (!xmlFileExists)
		{
			// Write messages and return false
			writeToOutput(  "G0310I.STOPWORD_TOOL_NO_XML_FILE", 
					NO_ARGS, 
					Level.INFO );
			if (dicFileExists)
			{
				writeToOutput(  "G0311I.STOPWORD_TOOL_CONTINUE_USING_CURRENT_DICTIONARY", 
						NO_ARGS, 
						Level.INFO );
			}
			else
			{
				writeToOutput(  "G0312I.STOPWORD_TOOL_CANNOT_COMPILE_NEW_DICTIONARY", 
						NO_ARGS, 
						Level.INFO );
			}
			return false;
		}
		else if (xmlFileExists && dicFileExists)
		{
			// The comparison is strict, so equal timestamps count as up to date and no rebuild
			// happens.
			if (xmlFile.lastModified() > dicFile.lastModified())
			{
				// Write messages and return true
				writeToOutput(  "G0313I.STOPWORD_TOOL_STOPWORDS_LIST_MODIFIED", 
						NO_ARGS, 
						Level.INFO );
				return true;
			}
			else
			{
				// Write messages and return false
				writeToOutput(  "G0314I.STOPWORD_TOOL_STOPWORDS_DICTIONARY_UP_TO_DATE", 
						NO_ARGS, 
						Level.INFO );
				return false;
			}
		}
		
		// Should not get here
		return false;
	}
	
	/**
	 * Check if file exists
	 * 
	 * @param fileName String
	 *      Name of the file to check
	 * 
	 * @return true:  exists;
	 *         false: otherwise
	 */
	private boolean fileExists(String fileName)
	{
		File f = new File(fileName);
		return f.exists();
	}	
	
	/**
	 * Check that a path resolves to a location within the given directory
	 * 
	 * @param baseDir String
	 *      Directory that must contain the path
	 * @param path String
	 *      Path to check
	 * 
	 * @return true:  path lies within baseDir;
	 *         false: otherwise
	 */
	private static boolean isInsideDirectory(String baseDir, String path)
	{
		try
		{
			String basePath = new File(baseDir).getCanonicalFile().getPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			String targetPath = new File(path).getCanonicalFile().getPath();
			// Both paths are canonical, so ".." segments and symbolic links are resolved before
			// comparing. The trailing separator stops a sibling from matching by prefix:
			// "/data/stw" must not count "/data/stwx/en-Stw.xml" as inside.
			return targetPath.startsWith(basePath);
		}
		catch (IOException e)
		{
			// If a path cannot be resolved it counts as outside, so the caller refuses it.
			return false;
		}
	}
	
	/**
	 * Backup an existing file by renaming it to a unique name (e.g. - fileName1.dic)
	 * 
	 * @param fileName String
	 *      Name of the file to back up
	 * 
	 * @return String backup file name (or "" if backup fails)
	 */
	private String backupExistingFile(String fileName)
	{	
		String backupFileName = "";
		boolean backupSucceeded = false;
		
		try 
		{
			// Create a unique target file name
			backupFileName = getUniqueFilename(fileName);
			
			// Create file objects
		    File originalFile = new File(fileName);
		    File backupFile = new File(backupFileName);   
		    
		    // Rename file (move)
		    backupSucceeded = originalFile.renameTo(backupFile);
		    
		    // Report
		    if (backupSucceeded)
		    	writeToOutput(  "G0315I.STOPWORD_TOOL_STOPWORDS_DICTIONARY_BACKED_UP", 
										new String[]{fileName, backupFileName}, 
										Level.INFO );
		    else
		    	writeToOutput(  "G0316W.STOPWORD_TOOL_STOPWORDS_DICTIONARY_NOT_BACKED_UP", 
										NO_ARGS, 
										Level.WARNING );
		} 
		catch (Exception e)
		{ 
			writeToOutput(  "G0316W.STOPWORD_TOOL_STOPWORDS_DICTIONARY_NOT_BACKED_UP", 
					NO_ARGS, 
					Level.WARNING );
			writeToOutput(  "G0317W.STOPWORD_TOOL_DICTIONARY_NOT_BACKED_UP_ERROR_DETAIL", 
									new String[]{e.getMessage()}, 
									Level.WARNING );
			backupSucceeded = false;
		}
		
		if (backupSucceeded)
			return backupFileName;
		else
			return "";
	}
	
	/**
	 * Return a unique filename (e.g. fileName????.dic)
	 * 
	 * @param originalFileName String
	 *      Name of the file to create unique name for
	 * 
	 * @return String unique file name for use in backup
	 */	
	private String getUniqueFilename(String originalFileName)
	{		
		String baseFileName = "";
		
		// Determine base file name
		int i = originalFileName.indexOf(".dic");
		if (i == -1)
			baseFileName = originalFileName;
		else
			baseFileName = originalFileName.substring(0, i);
		
		// Return file if it does not exist as is
		String outputFileName = baseFileName +".dic";
		File f = new File(outputFileName);
		// When called for a backup, the original file exists, so the loop always runs and never
		// returns the original name.
		if (f.exists())
		{
			// Loop until unique file name and return it
			int iSuffix = 1;
			while (true)
			{
				// Backup names count up from 1 until a free name is found. For example, if
				// "en-Stw.dic" and "en-Stw1.dic" both exist, the result is "en-Stw2.dic".
				outputFileName = baseFileName + iSuffix + ".dic";
				f = new File(outputFileName);
				if (!f.exists())
					return outputFileName;
				iSuffix++;
			}
		}
		
		// Return backup file name
		return outputFileName;
	}
	
	/**
	 * @param inputFile  String
	 *      Name of the XML stop words database;
	 * @param outputFile String
	 *      Name of the stop words dictionary;
	 */
	private void createDicFile(String inputFile, String outputFile)
	{
		writeToOutput( "G0318I.STOPWORD_TOOL_INVOKING_DICTIONARY_BUILDER", NO_ARGS, Level.INFO );

		//always create the dictionary file with the v7 rel
		Vector<String> v = new Vector<String>();
		v.add("-lc");
		v.add("-rel");
		v.add("7.0");
		v.add("-ct");
		v.add("-create");
		v.add("-s");
		v.add(m_XSDFile);
		v.add("-ns");
		v.add(m_XSDFile);
		v.add("-i");
		v.add(inputFile);
		v.add("-d");
		v.add(outputFile);
		v.add("-bt");
		v.add("lex");

		// DictionaryBuilder.main takes a String array, so the collected options are copied into
		// one.
		String[] inputs = new String[v.size()];
		v.toArray(inputs);
		
		DictionaryBuilder.main(inputs);
	}
	
	/**
	 * Parse stop word list specified as a string.
	 * Do not send any message to the stdout; this method is used by the configuration UI.
	 * 
	 * @param  data String
	 *      File content loaded from the input stream as a string
	 * @return true:  valid stopword list;
	 *         false: otherwise
	 */
	public boolean ValidateStopwordsList(String data)
	{	
	  	// Initialize parser
		InitSaxPrser(); 
		
		if(saxParser!=null)
		{	
			try 
			{	
				// The text is encoded as UTF-8 bytes for the parser, which works out the encoding
				// from those bytes.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
				saxParser.parse(inputStream, stopWordSaxHandler);
				
				// get invalid word check flag from XML parser
				if (stopWordSaxHandler.getContainsInvalidStopword()==false)
					return true;
				else
					return false;	
			} 
			catch ( Exception e ) 
			{
				// Any parse error simply gives false; nothing is printed, because this method is
				// used by the configuration UI.
				return false;
			}
			
		}
		
		return false;
	}
	
	
	/**
	 * Parse stop words XML file. Log any parse error.
	 * 
	 * @param inputFile String
	 *      Name of the XML stop words database (make sure to get the absolute path)
	 * @return true:  valid stopword tool db; false otherwise
	 */
	private boolean ValidateStopwordsFile(String inputFile)
	{	
	  	// Initialize parser
		InitSaxPrser(); 
		
		if(saxParser!=null)
		{	
			try {	
				
				saxParser.parse(inputFile, stopWordSaxHandler); 
				
				// get invalid word check flag from XML parser
				if (stopWordSaxHandler.getContainsInvalidStopword()==false)
					return true;
				else
				{
					// Has a invalid word
					writeToOutput(  "G0355E.STOPWORD_TOOL_ENCOUNTERED_INVALID_STOPWORD_IN_XML", 
											new String[]{inputFile}, 
											Level.SEVERE );
					return false;
				}
			} 
			catch ( Exception e ) 
			{
				writeToOutput(  "G0356E.STOPWORD_TOOL_XML_PARSER_ERROR", 
											new String[]{inputFile}, 
											Level.SEVERE );
				return false;
			}
			
			
		}
		
		return false;
	}
	
	/**
	 * Pre-process command line arguments.
	 * All arguments get stored into hash with Key matching switch used and value corresponding to
	 * the value assigned to switch (or empty string) where appropriate.
	 * Returns true if processing succeeded
	 * 
	 * @param args String[] arguments supplied on commandline
	 * @param flagsMap HashMap output read arguments
	 * @param realArgs Vector output regular (non-dash '-') arguments
	 * @return true if no error occurs reading arguments
	 */
	private boolean readArgs(String[] args, HashMap flagsMap, Vector realArgs )
	{
		for (int i=0; i<args.length; ++i)
		{
			if (args[i].startsWith("-"))
			{
				// assume is a coercive flag
				if ( (i+1<args.length) && (!args[i + 1].startsWith("-"))) 
				{
					// assume is a coercive flag with a value
					flagsMap.put(args[i].toLowerCase(), args[i + 1]);
					++i;
				}
				else
				{
					// assume coercive switch with no value
					flagsMap.put(args[i].toLowerCase(), "");
				}
			} 
			else 
			{
				// regular switch
				realArgs.add( args[i] );
			}
		}
		
		// Always returns true, so the usage message in the caller is never printed from this
		// check.
		return true;
	}

	/**
	 * Read arguments provided on command-line.
	 * Arguments are validated as they are read from command line.
	 * Note on coercive flags, the second element in the array is either the switch's value or the
	 * next switch (see readArgs)
	 * 
	 * @return true if no error occurs reading arguments
	 */
	private boolean readAndValidateArgs( String[] args)
	{
		// Setup data structures and read arguments
		HashMap flagsMap = new HashMap();
		Vector realArgs = new Vector();
		if ( !readArgs( args, flagsMap, realArgs ) ) {
			writeToOutput(  "G0300E.STOPWORD_TOOL_USAGE", // see resource messages file
							NO_ARGS, 
							Level.SEVERE );
		}

		// Pre-process arguments
		if ( flagsMap.containsKey("-testmode") ) {
			testMode = true;
		}
		if ( flagsMap.containsKey("-locale") ) {
			// "-locale" given with no value is stored as "", which is treated as a usage error.
			if ( flagsMap.get( "-locale" ).toString().length() == 0 ) {
				writeToOutput(  "G0300E.STOPWORD_TOOL_USAGE", // see resource messages file
						NO_ARGS, 
						Level.SEVERE );
				return false;
			}
			s_locale = InyoUtil.getLocale( (String) flagsMap.get( "-locale" ) );
		}
		if ( flagsMap.containsKey("-help") ) {
			writeToOutput(  "G0300E.STOPWORD_TOOL_USAGE", // see resource messages file
					NO_ARGS, 
					Level.INFO );
			return false;
		}
		if ( realArgs.size() == 0 ) {
			writeToOutput(  "G0300E.STOPWORD_TOOL_USAGE", // see resource messages file
					NO_ARGS, 
					Level.SEVERE );
			return false;
		}
		
		// resolve the configuration path if missing
		m_configPath = (String) flagsMap.get( "-configpath" );
		// The search order is first the parent of the working directory plus "config" (install
		// layout), then "./package/config" (development layout). If neither exists, the tool stops
		// with usage.
		if (m_configPath == null) {
			String runningPath = System.getProperty("user.dir");
			String installPath = new File(runningPath).getParent() + File.separator + "config";
			if (new File(installPath).exists())
			{
				// This was an install
				m_configPath = installPath;
			} else {
				String devPath = runningPath + File.separator + "package" + File.separator + "config";
				if (new File(devPath).exists())
				{
					// This is development enviornment
					m_configPath = devPath;
				}
			}
			if (m_configPath == null){
				writeToOutput(  "G0300E.STOPWORD_TOOL_USAGE", // see resource messages file
						NO_ARGS, 
						Level.INFO );
				return false;
			}
		}
		
		// Set m_resourcePath and add trailing separator if needed.
		m_resourcePath = (String) realArgs.get( 0 );
		m_resourcePath_as_input_on_cmdline = m_resourcePath;
		if (!m_resourcePath.endsWith("/") && !m_resourcePath.endsWith("\\"))
		{
			m_resourcePath = m_resourcePath + "/";
		}

		// Set XSD file full path and ensure file exists
		m_XSDFile = m_resourcePath + XSD_FILENAME;
		File f = new File(m_XSDFile);
		if (!f.exists())
		{
			// Write error and exit program
			writeToOutput(  "G0319E.STOPWORD_TOOL_WORKING_DIRECTORY_INVALID", 
					new String[]{m_resourcePath_as_input_on_cmdline, XSD_FILENAME, XSD_FILENAME}, 
					Level.SEVERE );
			return false;
		}

		return true;
	}
	
	/**
	 * Write out empty line only if in tool-mode
	 */
	private void writeEmptyLineToConsole()
	{
		if( isToolMode )
			System.out.println("");
	}
	
	/**
	 * Output message to console (if tool-mode) and log (if log level is enabled).
	 * SEVERE and WARNING messages are prefixed with the message display key.
	 * 
	 * @param stringID
	 *  The event ID of the message to output.
	 *  
	 * @param msgArgs
	 *  Array of String arguments if the message in the resource property file contains placeholders
	 *  
	 * @param logLevel
	 *  The log level of the message. If isToolMode is false, messages are not printed to
	 *  the stdout.
	 */
	private void writeToOutput(String stringID, String[] msgArgs, Level logLevel)
	{	
		String msgText;	
	
		Message msg = new Message(stringID);
		if (msgArgs != null)
		{
			msg.addArguments(msgArgs);
		}
		
		// Only SEVERE and WARNING messages get the display key prefix, so errors can be looked up
		// by key.
		if(logLevel == Level.SEVERE || logLevel == Level.WARNING)
		{
			msgText = msg.getDisplayKey() + " " + msg.getFormattedText( s_locale );
		}
		else
		{
			msgText = msg.getFormattedText( s_locale );
		}
			
		if(isToolMode)
		{
			// Send message to stdout only in command tool flow
			System.out.println(msgText);
		}
		
		// Messages are logged only if the logger accepts the level, whatever the mode.
		if( s_logger.isLoggable(logLevel))
			s_logger.log( logLevel, msgText );
			
	}
	//check stop word is valid or not	
	public boolean isStopWordValid(String stopWord)
	{
		// check space
		if (stopWord.trim().indexOf(" ") != -1)
			return false;
		
		//discard punctuation
		for(Iterator iter = InyoConstants.specialCharacterList.iterator(); iter.hasNext();)
		{
			String s = iter.next().toString();
			// This is a substring test: any occurrence of a listed character anywhere rejects the
			// word.
			if(stopWord.indexOf(s) != -1)
			{
				return false;
			}
		}
		
		return true;
	}
	
 	/**
 	 * SAX handler that walks through the stop words XML and flags
 	 * whether any stopWord element contains an invalid stop word.
 	 */
	private class  StopWordToolSAXParserHandler extends DefaultHandler {

		// mark that is in a stopWord element
		boolean isStopWordElement;
		// stores stop word being parsed
		public String currentStopword = "";	
		// invalid stop word check flag
		private boolean containsInvalidStopword = false;
	
		public boolean getContainsInvalidStopword() {
			return containsInvalidStopword;
		}
		
		//===========================================================
		// SAX DocumentHandler methods
		//===========================================================
		// called once before any of the other SAX event handler
		public void startDocument(){
			// Resets the flag for each parse, because one handler instance is shared by every file
			// and list that gets validated.
			containsInvalidStopword = false;
		}
		public void endDocument(){}
		public void startElement(String uri, String name,
								 String qName, Attributes atts) {
	 		// if the stopWord element
		    if( qName.equalsIgnoreCase("stopWord")  ) {
		    	this.isStopWordElement = true;
		    } else {
		    	this.isStopWordElement = false;
		    }
		}
					
		public void characters(char ch[], int start, int length){
			// Once one invalid word is found, later text is skipped, so the flag stays set for the
			// rest of the document.
			if( (isStopWordElement) && (containsInvalidStopword==false) ){
				// get current stopword from XML		
				this.currentStopword = new String( ch, start, length );

				// SAX may deliver an element's text over several calls; each chunk is checked on
				// its own.
				containsInvalidStopword = !isStopWordValid( this.currentStopword );

				if (s_logger.isLoggable( Level.FINER )) {
					s_logger.finer( "Parsing stop word XML file. Current stopword: " + this.currentStopword );
				}
			}
		}
		
		public void endElement(String uri, String localName, String qName){
			// Clearing the flag here means whitespace between elements is never checked as a stop
			// word.
			this.isStopWordElement = false;
			currentStopword = "";
		}		
		
	}//end StopWordToolSAXParserHandler class
	
}
