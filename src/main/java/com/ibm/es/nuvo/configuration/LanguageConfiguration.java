package com.ibm.es.nuvo.configuration;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.InvalidArgumentException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.FileFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a class to retrieve any language information related items that 
 * need to be aware of across components. This could be used for application language 
 * (label) selection, UIMA dictionary access, etc. 
 *
 */
public class LanguageConfiguration 
{
	/**
	 * Used as the logger name.
	 */
	private static String s_className = LanguageConfiguration.class.getName();
	private final static Logger s_logger = Logger.getLogger(s_className);
	
	private static final String PropertiesSuffix = ".properties";
	
	private Locale locale;
	
	// Language property file names, read from the configuration path
	private static final String queryLangsFile = "ql.properties";
	private static final String filterLangsFile = "fl.properties";

	/**
	 * Constructor for this class.
	 */
	public LanguageConfiguration(Locale locale)
	{
		this.locale = locale;
	}
	
	/** 
	 * Provides the ISO {@link Locale} codes for the supported query languages.
	 * <p/>
	 * Note: If an English-only installation is detected, <code>null</code> is returned.
	 * 
	 * @return the ISO language codes using the {@link Locale} class format or <code>null<code>
	 *         if a query languages are not supported.
	 */
	public String[] getQueryLanguages() throws ExtendedException
	{
		
		String[] qLangs = null;
		
		// If English-only base install is detected, then return null
		if ( !isEnglishOnlyInstall() )
		{
			try
			{
				// Any failure, such as a missing file, is wrapped into an ExtendedException.
				qLangs = getLanguages(queryLangsFile);
			}
			catch ( Exception e)
			{
				ExtendedException ee = new ExtendedException(e);
				throw ee;
			}
		}
		
		return qLangs;
	}
	
	/** 
	 * Provides the ISO {@link Locale} codes for the filter languages. This routine 
	 * does not return null for an English-only installation.
	 * 
	 * @return the ISO language codes using the {@link Locale} class format .
	 */
	public String[] getFilterLanguages() throws ExtendedException
	{
		String[] filterLangs = null;
		try
		{
			// Unlike query languages, this is read even on an English-only install.
			filterLangs = getLanguages(filterLangsFile);
		}
		catch ( Exception e)
		{
			ExtendedException ee = new ExtendedException(e);
			throw ee;
		}
		
		return filterLangs;
	}
	
	/*
	 * Gets the Locales for which there exists a properties bundle for
	 * localized messages
	 */
	public Locale[] getInstalledResourceBundleLocales()
	{
		Locale[] locales = null;
		
		// Get the basic information needed for locating and processing resource bundle
		// Get the resource bundle name for the  package 
		Message msg = new Message();
		String resBundName = msg.getResourceBundleName();
		
		// Convert the resource bundle name into a resource file name
		String resourceNameReplaced = resBundName.replace('.', '/');
		String resourceName =  resourceNameReplaced + PropertiesSuffix;
		// Returns null when the bundle cannot be found on the classpath.
		URL resourceURL = this.getClass().getClassLoader().getResource(resourceName);
		if ( null == resourceURL )  
			return null;
				
		// Get the file path and the directory locations
		String resourceFilePath = resourceURL.getFile();
		
		try 
		{
			// Paths with spaces come as %20, so decoding is needed before building a File.
			resourceFilePath = URLDecoder.decode( resourceFilePath, "UTF-8");
		} 
		catch (UnsupportedEncodingException e1) 
		{
			// Decoding is needed for the space character in
			// the path which gets replaced with %20.
			// However, if an error occurs here use the
			// passed in value as a best effort.
		}
		
		File resourceFile = new File(resourceFilePath); // the resource bundle file
		
		// Now process further for jar file or file
		// Depending on the protocol type, get the list of files
		int indexOfLast = resBundName.lastIndexOf('.');
		// For the name "a.b.Msgs" this gives "Msgs", the file prefix the bundle files share.
		String resBundNamePrefix = resBundName.substring(indexOfLast + 1); // select just the file name
		File[] resourceFiles = null;
		if("jar".equals(resourceURL.getProtocol())){
			//	get the path to the jar file and then generate the list of directory entries
			String jarPathResourcePath = resourceURL.getFile();
			// For "file:/x/y.jar!/a/b/Msgs.properties", cutting before the resource name and the
			// two characters "!/" leaves "file:/x/y.jar".
			String jarPath = jarPathResourcePath.substring(0, jarPathResourcePath.lastIndexOf(resourceName) - 2); // 2 is for the  "!" and "/" in "jar:<path>!/<nonjar-path>"
			URI jarPathURI = null;
			try {
				jarPathURI = new URI(jarPath);
			} catch (URISyntaxException e1) {
				ExtendedException ee = new InvalidArgumentException("jarPath", jarPath, e1);
				s_logger.log(Level.WARNING, ee.getFormattedText(true));
			}
			JarFile jarFile = null;
			try {
				// If the URI could not be built, jarPathURI is null and this call throws outside
				// the catch, which only handles IOException.
				jarFile = new JarFile(new File(jarPathURI));
			} catch (IOException e) {
				ExtendedException ee = new InvalidArgumentException("jarPath", jarPath, e);
				s_logger.log(Level.WARNING, ee.getFormattedText(true));
				return null;
			}
			Enumeration<JarEntry> entries = jarFile.entries();
			ArrayList<File> bundleEntries = new ArrayList<File>();
			// The "." in the suffix is escaped so that only entries ending in ".properties" match.
			String regExpr = resourceNameReplaced + ".*\\" + PropertiesSuffix;
			while(entries.hasMoreElements()){
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if(entryName.matches(regExpr)){
					bundleEntries.add(new File(entryName));
				}
			}	
			if(bundleEntries.size() > 0){
				resourceFiles = new File[bundleEntries.size()];
				resourceFiles = bundleEntries.toArray(resourceFiles);
			}
		}
		else if("file".equals(resourceURL.getProtocol())){
			// select the properties files based on prefix
			FileFilter fileFilter = new FileFilter(resBundNamePrefix, PropertiesSuffix);
			File parentFile = resourceFile.getParentFile();
			if(null != parentFile)
				resourceFiles = parentFile.listFiles(fileFilter);
		}

		//Process for locale information in each of the file names
		if(null != resourceFiles){
			locales = getLocaleFromResourceBundles(resourceFiles,resBundNamePrefix);
		}

		// The result is null when no bundle files were found.
		return getSortedLocales(locales);	// return by display language name
		
	}
	
	public Locale getLocale()
	{
		return this.locale;
	}
	/**
	 * Utility method to determine the type of install -- English-only or
	 * additional languages.  If more than the default UIMA dictionaries are 
	 * available, this method will return <code>false</code>.
	 * 
	 * @return  boolean  <code>true</code> if this is an English-only install  
	 */
	public boolean isEnglishOnlyInstall()
	{
		String uimaDataPath = ConfigurationManager.getUimaDataPath();
		// Retrieve UIMA data files from install directory (dics)
		File uimaDataFiles = new File(uimaDataPath + File.separator);
		FileFilter dicFilter = new FileFilter(null, "dic");
		String[] dictionaryList = uimaDataFiles.list(dicFilter);
		
		//there are three default dictionaries; if there are only there, then it is an English-only install
		boolean englishOnly = (dictionaryList == null || dictionaryList.length <= 3) ? true : false;
		
		return englishOnly;
	}

	/**
	 * Method to read the list of languages from the language properties file
	 * and returns them in a String array;
	 * 
	 * @return a String array a language codes
	 */
	private String[] getLanguages(String languagePropsFile) throws IOException
	{
		// get the configuration path
		String qlPropsPath = "";
		try
		{
			// If the path cannot be read, the empty string is used, so the file is looked up at
			// File.separator plus its name.
			qlPropsPath = CFG.System().getConfigPath();
		}
		catch (ValidationException ve)
		{
			// fall back to the empty path
		}

		// read in the properties file and put language codes in the list
		Properties qlProps = new Properties();
		FileInputStream is = new FileInputStream(qlPropsPath + File.separator + languagePropsFile);
		qlProps.load(is);
		is.close();
		
		// Only the keys are returned, in Hashtable order, which is not sorted.
		String[] queryLocales = new String[qlProps.size()];
		Enumeration langEnum = qlProps.keys();
		int i = 0;
				
		while (langEnum.hasMoreElements())
		{
			String lang = langEnum.nextElement().toString();
			queryLocales[i++] = lang;
		}
		
		return queryLocales;
	}
	
	/**
	 * Utility method to derive Locales from a list of resource bundle files. Note this
	 * routine does not care if the resource bundles were localized.
	 * 
	 * @param bundles files of the resource bundles
	 * @param bundleName the file-based resource bundle prefix
	 * @return Locale[]  array of Locales corresponding to the resource bundles
	 */
	private Locale[] getLocaleFromResourceBundles(File[] bundles, String bundleName)
	{
		
		if ( ( null != bundles  ) && ( bundles.length > 0 ) )
		{
			ArrayList<Locale> localesList = new ArrayList<Locale>(bundles.length);
			for ( int i=0; i< bundles.length; i++)
			{
				//get the display language of the properties file name
				String curFileName = bundles[i].getName();
				// replaceFirst treats its arguments as regular expressions, so the "." in
				// ".properties" matches any character.
				curFileName = curFileName.replaceFirst(bundleName, "");
				curFileName = curFileName.replaceFirst(PropertiesSuffix, "");
				int localeStrLen = curFileName.length();
				// For "_de_CH" this gives the language "de" and the country "CH"; a suffix of one
				// or two characters is skipped.
				if (localeStrLen  >= 3)
				{ 
					//Append the locale to the list using the simple logic of the two letter language code and then country code (if present)
					String lang = curFileName.substring(1,3); // omit the first character that is a "_"
					Locale localeIn = null;
					if( localeStrLen >= 6)
					{
						String country = curFileName.substring(4,6);
						localeIn = new Locale(lang,country);
					}
					else // default to the language
						localeIn = new Locale(lang);
					localesList.add(localeIn);
				}
				else if( 0 == localeStrLen) // the default (non-localized)
					localesList.add(Locale.US);
			}
			Locale[] retLocales = null;
			if ( localesList.size() > 0 )
			{
				retLocales = new Locale[localesList.size()];
				localesList.toArray(retLocales);
			}
			else // default to US
			{
				// If no file gives a usable suffix, the result falls back to a single US locale.
				retLocales = new Locale[1];
				retLocales[0] = Locale.US;
			}
			return retLocales;
		}
		return null;

	}

	/**
	 * Utility method to return the sorted array of locales based on {@link Locale} class format.
	 * 
	 * @param locales unsorted array of locales
	 * @return sorted locales by language "name" order 
	 */
	private Locale[] getSortedLocales(Locale[] locales)
	{
		if ( null != locales )
		{
			// Locales are sorted by their language names as shown in this instance's locale, so
			// the order changes with that locale.
			Comparator<Locale> localeComparator = new LocaleComparator(locale); // uses this class locale for sorting
			Arrays.sort(locales, localeComparator);
		}
		return locales;
	}

	private static class LocaleComparator implements Comparator<Locale>
	{

		private Collator collator;
		private Locale compareLocale;

		/**
	 	* Creates a new LocaleComparator that compares locale languages by the given compareLocale.
	 	*
	 	* @param locale	the compare locale
	 	*/
		public LocaleComparator(Locale locale) 
		{
			super();
			compareLocale = locale;
			collator = Collator.getInstance(compareLocale);
		}

		public int compare(Locale l1, Locale l2) 
		{
			return collator.compare(l1.getDisplayLanguage(compareLocale), l2.getDisplayLanguage(compareLocale));
		}

		/**
		 * This overload does not override Comparator.equals(Object) and so is not used by sorting.
		 */
		public boolean equals(Locale l1, Locale l2) 
		{
			return collator.equals(l1.getDisplayLanguage(compareLocale), l2.getDisplayLanguage(compareLocale));
		}
	} // end of LocaleComparator class

	
	
	
}
