/*
 * Identifies the language of a CAS document's text with a language-identification session over one
 * dictionary. init reads the UIMA configuration parameters, creates the session and activates the
 * dictionary, which lookupDictionaryEntry finds through a class-wide cache or by searching the
 * UIMA data path. For each document, doIdentifyLanguage opens the session on that dictionary.
 * detectLanguages then runs identification on a prefix of the text and resets the session, and the
 * session is closed afterwards. destroy disposes the session, so init must run before
 * doIdentifyLanguage or destroy.
 */
package com.ibm.es.nuvo.tokenizer.annotators;

import com.ibm.dltj.CapMatrix;
import com.ibm.dltj.DLTException;
import com.ibm.dltj.Dictionary;
import com.ibm.dltj.LangIDSession;
import com.ibm.dltj.LanguageGuess;
import com.ibm.langware.annotator.Messages;

import java.io.File;
import java.text.StringCharacterIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.resource.ResourceInitializationException;

public class CustomLanguageRecogniser
{
  private static final String CLASS_NAME = CustomLanguageRecogniser.class.getName();

  private static final Logger s_logger = Logger.getLogger( CLASS_NAME );
  /**
   * Shared by every instance and created on first lookup; it is read and written under the class
   * lock in lookupDictionaryEntry.
   */
  private static CapMatrix DictionaryCache;
  private static final String PARAMNAME_LangIDDictName = "LangIDDictName";
  private static final String PARAMNAME_MaxCharsToExamine = "MaxCharsToExamine";
  private static final String PARAMNAME_TieDelta = "TieDelta";
  private static final String PARAMNAME_UnknownProcessing = "UnknownProcessing";
  
  /**
   * Source of the configuration parameters and the data path, set once in the constructor.
   */
  private UimaContext uimaContext;

  /**
   * The object that performs the language identification.
   */
  private LangIDSession mLangIdSession;

  /**
   * Language identification dictionaries, activated in init().
   */
  protected Dictionary[] langIdDict;

  public CustomLanguageRecogniser( UimaContext context)
  {
    super();
    uimaContext = context;
  }

  public LanguageGuess[] doIdentifyLanguage( CAS aCas )
  throws AnalysisEngineProcessException
  {
	  
    String documentTextString = aCas.getDocumentText();
    // Null or empty text returns null before the session is opened, so callers must handle a null
    // result.
    if ( ( documentTextString == null ) || ( documentTextString.length() == 0 ) )
    {
      if ( s_logger.isLoggable( Level.FINE ) )
      {
        s_logger.fine( "doIdentifyLanguage empty document encountered." );
      }
      return null;
    }

    /**
     * Process the object
     */
    try
    {
      // The session is opened per document, and the finally block closes it even when detection
      // throws.
      mLangIdSession.open( langIdDict );
      return detectLanguages( documentTextString );
    }
    catch ( DLTException ex ) {
      // Failures while opening or using the session are wrapped as processing exceptions.
      throw new AnalysisEngineProcessException(
    	        "com.ibm.langware.annotator.messages",
    	        "LANGWARE_LANGID_EXCEPTION_ENCOUNTERED__SEVERE",
    	        new Object[]{  },
    	        ex);
    	    }
    finally
    {
      mLangIdSession.close();
    }
  }

  private LanguageGuess[] detectLanguages( String documentText )
    throws AnalysisEngineProcessException
  {
    LanguageGuess[] retval = null;

    try
    {
      int charsToExamine = documentText.length( );
      // MaxCharsToExamine defaults to 1024 when unset; a value that is not an Integer throws
      // ClassCastException, which the outer catch wraps.
      int mMaxCharsToExamineValue = (Integer) extractUimaCtxParamValue(PARAMNAME_MaxCharsToExamine, 1024);
      
      // Limits the text to a prefix: with 5000 characters and a limit of 1024, 1024 are examined;
      // with 500 characters all 500 are; a limit of zero or less means the whole text.
      if ( ( mMaxCharsToExamineValue > 0 ) && ( mMaxCharsToExamineValue < charsToExamine ) )
      {
        charsToExamine = mMaxCharsToExamineValue;

        if ( s_logger.isLoggable( Level.FINE ) )
        {
          s_logger.fine( "DetectLanguages examines " + charsToExamine + " first characters" );
        }
      }

      // Iterates positions 0 up to charsToExamine, starting at 0, over the original string.
      StringCharacterIterator charIter = new StringCharacterIterator( documentText, 0, charsToExamine, 0 );
      try
      {
        retval = mLangIdSession.identifyLanguage( charIter );
        // The examined prefix and the guess list are built only when FINER is enabled, since both
        // copy text.
        if( s_logger.isLoggable( Level.FINER ) )
        {
          s_logger.finer( "Examined text size:[" + charsToExamine + "]\n" + documentText.substring( 0, charsToExamine ) );
          StringBuffer detectedLanguages = new StringBuffer();
          for ( LanguageGuess languageGuess : retval )
          {
            detectedLanguages.append( "language:[" + languageGuess.getLanguage() + "],score:[" + languageGuess.getScore()
                                                + "],confidence:[" + languageGuess.getConfidence() + "]\n"
                                    );
          }
          s_logger.finer( "Detected languages list:\n" + detectedLanguages.toString() );
        }
      }
      catch( DLTException e )
      {
        // language could not be identified; null is returned
      }
      finally
      {
        // Reset after every attempt, successful or not; closing the session is left to
        // doIdentifyLanguage.
        mLangIdSession.reset();
      }
    }
    catch ( Exception ex )
    {
      // Any other exception, such as a wrong parameter type, becomes a processing exception.
      throw new AnalysisEngineProcessException(
    	        "com.ibm.langware.annotator.messages",
    	        "LANGWARE_LANGID_EXCEPTION_ENCOUNTERED__SEVERE",
    	        new Object[]{  },
    	        ex);
    }
    return retval;
  }
  
  /**
   * Returns the configured value, or defaultValue when the parameter is absent; callers cast the
   * result to the type they expect.
   */
  private Object extractUimaCtxParamValue(String paramName, Object defaultValue)
  {
    Object result = defaultValue;
    
    Object paramValue = uimaContext.getConfigParameterValue( paramName );
    if (paramValue != null)
    {
      result = paramValue;
    }
    
    return result;
  }

  public void init() throws ResourceInitializationException 
  {
    try
    {
      // UnknownProcessing defaults to false and TieDelta to -1; both are applied to the new
      // session before any dictionary is looked up.
      boolean mUnknownProcessingFieldValue = (Boolean) extractUimaCtxParamValue(PARAMNAME_UnknownProcessing, Boolean.FALSE);
      int mTieDeltaValue = (Integer) extractUimaCtxParamValue(PARAMNAME_TieDelta, -1);
      /**
       * Instantiate the LangIDSession class
       */
      mLangIdSession = new LangIDSession();
      mLangIdSession.unknownProcessing( mUnknownProcessingFieldValue );
      // TieDelta defaults to -1 when it is not set in the descriptor.
      mLangIdSession.setTieDelta( mTieDeltaValue );

      // One dictionary name is read, so the lookup loop below runs once.
      String[] langIdDictNames = new String[1];
      langIdDictNames[0] = (String) extractUimaCtxParamValue(PARAMNAME_LangIDDictName,"");

      CapMatrix.Entry[] langidDictEntries = new CapMatrix.Entry[langIdDictNames.length];
      for ( int i = 0; i < langIdDictNames.length; i++ )
      {
        final CapMatrix.Entry langIdDictEntry = lookupDictionaryEntry( langIdDictNames[i] );
        // A name that is neither cached nor found on any data path yields null, which stops
        // initialization.
        if (langIdDictEntry == null)
        {
          throw new DLTException( Messages.getFormattedMessage( "LangIDAnalyzer.Error_Finding_Frost_LangID_Dicts__SEVERE",
                                                                new Object[] {langIdDictNames[i],""} ) );
        }
        langidDictEntries[i] = langIdDictEntry;
      }

      /**
       * Open and activate the dictionary.
       */
       

      try {
        // Activates the single entry; this array is what doIdentifyLanguage passes to open.
        langIdDict = new Dictionary[] { langidDictEntries[0].activate() };
      }
      catch (DLTException ex) {
        // An activation failure is rethrown with a message naming the dictionary.
        throw new DLTException( Messages.getFormattedMessage( "LangIDAnalyzer.Cannot_Open_LangID_dict__SEVERE",
            new Object[] {langIdDictNames[0]} ) );
      }

    }
    catch ( Exception ex )
    {
      // Every failure, including a ClassCastException from a parameter, surfaces as a
      // ResourceInitializationException.
      throw new ResourceInitializationException(
    	        "com.ibm.langware.annotator.messages",
    	        "LANGWARE_LANGID_EXCEPTION_ENCOUNTERED__SEVERE",
    	        new Object[]{  },
    	        ex);
    }
  }

  public void destroy()
  {
    // Relies on init having created the session.
    mLangIdSession.dispose();
  }


  private CapMatrix.Entry lookupDictionaryEntry(String dictionaryName)
      throws DLTException
  {
    // Data path entries are split on the platform path separator, for example ':' on Unix and ';'
    // on Windows.
    String pathSeparator = System.getProperty("path.separator");
    CapMatrix.Entry entry = null;
    // Locking the runtime class object serializes cache creation and lookups across instances.
    synchronized (this.getClass())
    {
      if (DictionaryCache == null)
      {
        DictionaryCache = new CapMatrix();
      }

      // A cache hit by file name skips the data path search.
      entry = DictionaryCache.getEntryByFilename(dictionaryName);

      if (entry == null)
      {
        final String[] contextDataPaths = uimaContext.getDataPath().split(pathSeparator);

        // Create a File Object in order to check for the existence of the file
        File dictionaryFile = null;
        // The first data path directory that contains the file wins; later directories are not
        // checked.
        for (String dataPath : contextDataPaths)
        {
          File file = new File(dataPath, dictionaryName);
          if (file.exists())
          {
            dictionaryFile = file;
            break;
          }
        }
        // When no directory holds the file, entry stays null for init to report.
        if (dictionaryFile != null)
        {
          entry = DictionaryCache.getEntryByFile(dictionaryFile);
        }
      }
    }

    return entry;
  }

}
