/*
 * Settles the document language of a CAS by treating the incoming document language as a
 * ';'-separated list of candidate languages. A single concrete candidate is accepted as is.
 * Otherwise text-based identification runs, either through a sub-engine built from a configured
 * descriptor (TAE mode) or through a CustomLanguageRecogniser, chosen once in initialize. The
 * result is narrowed to the candidates when there are any. If nothing is chosen, the
 * fallbackLanguage feature, the first candidate or "generic" is written to the language feature.
 * typeSystemInit must run before process, since process uses the feature codes it resolves.
 */
package com.ibm.es.nuvo.tokenizer.annotators;

import com.ibm.dltj.LanguageGuess;
import com.ibm.es.nuvo.util.StringUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.UIMAFramework;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.ResultNotSupportedException;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.resource.ResourceConfigurationException;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.util.XMLInputSource;

/**
 * Language ID annotator
 */
public class LanguageIDAnnotator extends AbstractTextAnnotator {

    private static final String copyright = "IBM Confidential OCO Source Materials "
	    + "© Copyright IBM Corp. 2006, 2012.   " + "US Government Users Restricted Rights - "
	    + "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final String CLASS_NAME = LanguageIDAnnotator.class.getName();

    private static final Logger s_logger = Logger.getLogger(CLASS_NAME);

    /**
     * Annotator constants
     */
    public static class Constants {
	/**
	 * Marker for no known language; a lone candidate with this value, or an empty one, triggers
	 * identification with no candidate filter.
	 */
	public static final String UNSPECIFIED_LANGUAGE = "x-unspecified";

	public static final String FALLBACKLANGUAGE = "fallbackLanguage";

	public static final String LANGID_TAE_DESCRIPTOR = "langIdTaeDescriptor";

	/**
	 * Code a top guess may carry when identification could not decide; in the no-candidate case
	 * such a guess is not taken as the language.
	 */
	public static final String UNDEFINED_LANGUAGE = "stl";
    }

    /**
     * Kept from initialize so reconfigure can re-read parameters; null before that.
     */
    private UimaContext ctx = null;

    /**
     * Low-level codes of the DocumentAnnotation language and fallbackLanguage features, resolved
     * in typeSystemInit and used by process.
     */
    private int languageFeatureCode;
    private int fallbackLanguageFeatureCode;

    /** when set to true use LanguageIdTAE */
    private boolean taeMode = false;

    /**
     * Used only when taeMode is false; created in initialize.
     */
    private CustomLanguageRecogniser langIDAnnot = null;

    /**
     * Path from the langIdTaeDescriptor parameter; a non-null value at initialize selects TAE
     * mode.
     */
    private String langIdTaeDescriptor = null;

    private AnalysisEngine langIdTae = null;

    /**
     * determine language
     */
    @Override
    public void process(CAS cas) throws AnalysisEngineProcessException {
	determineLanguage(cas);
    }

    private void determineLanguage(CAS cas) throws AnalysisEngineProcessException {
	String possibleLanguages; // is built by ; separated list of known
	// languages if any
	String possibleLanguagesArray[]; // possibleLanguages splitted by ";"
	// separator

	possibleLanguages = cas.getDocumentLanguage();

	// Example: "en;fr" gives two candidates, while "" or "x-unspecified" gives one element that
	// counts as no candidate.
	possibleLanguagesArray = possibleLanguages.split(";");

	if (s_logger.isLoggable(Level.FINE)) {
	    String displayedLangName; // used to display name of language in
	    // english

	    String possibleLanguagesStr = "";
	    for (String lang : possibleLanguagesArray) {
		displayedLangName = new Locale(lang).getDisplayLanguage();
		// The English display name is shown only when Locale knows the code; an unknown code is
		// displayed back unchanged and is then left out.
		if ((displayedLangName == null) || (displayedLangName.equals("")) || (lang.equals(displayedLangName))) {
		    displayedLangName = "";
		} else {
		    displayedLangName = "(" + displayedLangName + ")";
		}

		possibleLanguagesStr += "[" + lang + "]" + displayedLangName + " ";
	    }

	    s_logger.fine("Possible languages  list {" + possibleLanguagesStr + "}");
	}

	// A single concrete candidate is taken as the language and identification is skipped, so "de"
	// stays "de".
	if ((possibleLanguagesArray != null) && (possibleLanguagesArray.length == 1)
		&& (!possibleLanguagesArray[0].equals(""))
		&& (!possibleLanguagesArray[0].equals(Constants.UNSPECIFIED_LANGUAGE))) {

	    cas.setDocumentLanguage(possibleLanguagesArray[0]);
	    if (s_logger.isLoggable(Level.FINE)) {

		String displayedLangName; // used to display name of language
		// in english
		displayedLangName = new Locale(possibleLanguagesArray[0]).getDisplayLanguage();
		if ((displayedLangName == null) || (displayedLangName.equals(""))
			|| (possibleLanguagesArray[0].equals(displayedLangName))) {
		    displayedLangName = "";
		} else {
		    displayedLangName = "(" + displayedLangName + ")";
		}

		s_logger.fine("Processing language is [" + possibleLanguagesArray[0] + "]" + displayedLangName
			+ ", language identification process not invoked");
	    }
	    return;
	}

	/* do language identification */

	/* Move possible languages String array into a HashSet */
	HashSet<String> possibleLanguagesHT = new HashSet<String>();
	// Blank entries, such as the middle one in "en;;fr", are dropped so they never match a guess;
	// entries are stored untrimmed.
	for (int i = 0; i < possibleLanguagesArray.length; i++) {
	    if ((possibleLanguagesArray[i] != null) && (!possibleLanguagesArray[i].trim().equals(""))) {
		possibleLanguagesHT.add(possibleLanguagesArray[i]);
	    }
	}

	LanguageGuess[] identifiedLanguages = null;
	String taeLanguage = null;
	// In TAE mode the result goes into the CAS through the sub-engine, and identifiedLanguages
	// stays null; a document language the sub-engine sets is kept as the computed language, and
	// otherwise the fallback path decides the language feature.
	if (taeMode) {
	    try {
		ResultSpecification resultSpec = getResultSpecification();
		langIdTae.process(cas, resultSpec);
		String taeResult = cas.getDocumentLanguage();
		// A value equal to the original candidate string means the sub-engine set nothing new, so
		// it is not taken as a result.
		if ((taeResult != null) && !taeResult.equals(possibleLanguages)) {
		    taeLanguage = taeResult;
		}
	    } catch (AnalysisEngineProcessException e) {
		throw new AnalysisEngineProcessException(e);
	    } catch (ResultNotSupportedException e) {
		throw new AnalysisEngineProcessException(e);
	    }

	} else {
	    try {
		identifiedLanguages = langIDAnnot.doIdentifyLanguage(cas);
	    } catch (AnalysisEngineProcessException e) {
		throw new AnalysisEngineProcessException(e);
	    }
	}

	/*
	 * without possible languages take the most probable identified
	 * language, otherwise the first identified one among the possible
	 * languages
	 */

	String computedLang = taeLanguage;
	// No candidates: the top guess wins unless it is the undefined code.
	if ((possibleLanguagesArray == null) || ((possibleLanguagesArray.length == 1)
		&& ((possibleLanguagesArray[0].equals("")) || (possibleLanguagesArray[0].equals(Constants.UNSPECIFIED_LANGUAGE))) // 'X-UNSPECIFIED'
		// the
		// internal
		// language
		)) {
	    // take most probable language one (first one from LanguageGuess
	    // returned array)
	    if ((identifiedLanguages != null) && (identifiedLanguages.length > 0)) {
		String lang = StringUtils.formatLanguage(identifiedLanguages[0].getLanguage());

		// only computedLang iff identified language is defined
		if (!lang.equals(Constants.UNDEFINED_LANGUAGE)) {
		    computedLang = lang;
		}

	    }
	} else {
	    // try to find most probable language among the possible languages
	    if (identifiedLanguages != null) {
		// Guesses are walked in the recogniser's order, and the first one found in the candidate
		// set wins regardless of candidate order; candidates "en;fr" with guesses de, fr, en give
		// fr. If none match, computedLang keeps the sub-engine result or stays null.
		for (LanguageGuess languageGuess : identifiedLanguages) {
		    String lang = StringUtils.formatLanguage(languageGuess.getLanguage());
		    if (possibleLanguagesHT.contains(lang)) {
			// take the first one and stop
			computedLang = lang;
			break;
		    }
		}
	    }
	}

	// Reached when neither identification nor the candidates fixed a language.
	if ((computedLang == null) || (computedLang.equals(Constants.UNSPECIFIED_LANGUAGE))) {
	    // extract fallback language from the DocumentAnnotation
	    LowLevelCAS llcas = cas.getLowLevelCAS();
	    FeatureStructure docFS = cas.getDocumentAnnotation();
	    int addr = llcas.ll_getFSRef(docFS);

	    String fallbackLanguage = llcas.ll_getStringValue(addr, fallbackLanguageFeatureCode);

	    // An empty fallbackLanguage feature is replaced by the first candidate, or by "generic"
	    // when there are no usable candidates or the first is the unspecified marker.
	    if ((fallbackLanguage == null) || (fallbackLanguage.length() == 0)) {
		// set to the first possible language if it is specified
		// set to generic otherwise
		if (possibleLanguagesHT.size() == 0) {
		    fallbackLanguage = "generic";
		} else {
		    if (!possibleLanguagesArray[0].equals(Constants.UNSPECIFIED_LANGUAGE)) {
			fallbackLanguage = possibleLanguagesArray[0];
		    } else {
			fallbackLanguage = "generic";
		    }
		}
	    }

	    if (s_logger.isLoggable(Level.FINE)) {

		String displayedLangName; // used to display name of language
		// in english
		displayedLangName = new Locale(fallbackLanguage).getDisplayLanguage();
		if ((displayedLangName == null) || (displayedLangName.equals(""))
			|| (fallbackLanguage.equals(displayedLangName))) {
		    displayedLangName = "";
		} else {
		    displayedLangName = "(" + displayedLangName + ")";
		}
		s_logger.fine("Use  [" + fallbackLanguage + "] " + displayedLangName
			+ " as a fallback processing language");
	    }

	    // Written straight to the language feature of the document annotation through the
	    // low-level CAS, using the code from typeSystemInit.
	    llcas.ll_setStringValue(addr, languageFeatureCode, fallbackLanguage);

	} else {
	    if (s_logger.isLoggable(Level.FINE)) {

		String displayedLangName; // used to display name of language
		// in english
		displayedLangName = new Locale(computedLang).getDisplayLanguage();
		if ((displayedLangName == null) || (displayedLangName.equals(""))
			|| (computedLang.equals(displayedLangName))) {
		    displayedLangName = "";
		} else {
		    displayedLangName = "(" + displayedLangName + ")";
		}
		s_logger.fine("Processing language [" + computedLang + "]" + displayedLangName);
	    }
	    cas.setDocumentLanguage(computedLang);
	}
    }

    /**
     * Chooses the identification engine once: a configured descriptor builds a sub-engine,
     * otherwise a CustomLanguageRecogniser is created and initialized; failures surface as
     * ResourceInitializationException.
     */
    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
	this.ctx = context;

	readConfigurationSettings();

	if (langIdTaeDescriptor != null) {
	    taeMode = true;
	    // Initialize an UIMA AE from its descriptor.
	    try {
		final ResourceManager mgr = UIMAFramework.newDefaultResourceManager();
		// The sub-engine gets a fresh resource manager sharing this context's data path, so it
		// resolves its resources from the same locations.
		mgr.setDataPath(context.getDataPath());
		XMLInputSource in = new XMLInputSource(langIdTaeDescriptor);
		ResourceSpecifier specifier = UIMAFramework.getXMLParser().parseResourceSpecifier(in);
		langIdTae = UIMAFramework.produceTAE(specifier, mgr, null);
	    } catch (Exception ex) {
		throw new ResourceInitializationException(ex);
	    }

	} else {
	    langIDAnnot = new CustomLanguageRecogniser(context);
	    /* initialize core language identification */
	    try {
		langIDAnnot.init();
	    } catch (ResourceInitializationException e) {
		throw new ResourceInitializationException(e);
	    }
	}
    }

    /**
     * Resolves the feature codes process needs; a ResourceInitializationException from the lookup
     * is rethrown as AnalysisEngineProcessException.
     */
    @Override
    public void typeSystemInit(TypeSystem ts) throws AnalysisEngineProcessException {
	try {
	    languageFeatureCode = getFeatureCodeForName("uima.tcas.DocumentAnnotation:language",
		    ts.getLowLevelTypeSystem());
	    fallbackLanguageFeatureCode = getFeatureCodeForName("uima.tcas.DocumentAnnotation:" + Constants.FALLBACKLANGUAGE,
		    ts.getLowLevelTypeSystem());
	} catch (ResourceInitializationException e1) {
	    throw new AnalysisEngineProcessException(e1);
	}

	if (!taeMode) {
	}
    }

    /**
     * Reconfigures the sub-engine in TAE mode and re-reads the descriptor setting; taeMode and the
     * engine built in initialize are kept.
     */
    @Override
    public void reconfigure() throws ResourceConfigurationException, ResourceInitializationException {
	if (taeMode) {
	    try {
		langIdTae.reconfigure();
	    } catch (ResourceConfigurationException e) {
		throw new ResourceConfigurationException(e);
	    }
	}

	readConfigurationSettings();
    }

    /**
     * Releases whichever engine initialize created.
     */
    @Override
    public void destroy() {
	if (taeMode) {
	    langIdTae.destroy();
	} else {
	    langIDAnnot.destroy();
	}
    }

    /**
     * Read configuration settings
     */
    private final void readConfigurationSettings() {
	// Before initialize sets ctx, nothing is read.
	if (ctx != null) {
	    langIdTaeDescriptor = (String) ctx.getConfigParameterValue(Constants.LANGID_TAE_DESCRIPTOR);
	}
    }

    @Override
    public void setResultSpecification(ResultSpecification resultSpec) {
	super.setResultSpecification(resultSpec);
    }

}
