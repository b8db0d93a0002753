/*
 * Fills in the document language from the Unicode scripts of the text when the CAS has no language
 * yet. process reads the fallbackLanguage feature of the document annotation, identify scans the
 * text one char at a time, and the result is written to the language feature. The feature codes
 * for this come from typeSystemInit, which must run first. A char from a script tied to one
 * language decides at once; Han alone is ambiguous and is settled by the fallback or the
 * configured default CJK language.
 */
package com.ibm.es.nuvo.tokenizer.annotators;

import com.ibm.icu.lang.UScript;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Identifies the document language from the Unicode scripts of its text.
 */
public class QuickLanguageIDAnnotator extends AbstractTextAnnotator {
    private static final String copyright = "IBM Confidential OCO Source Materials "
	    + "© Copyright IBM Corp. 2006, 2012.   "
	    + "US Government Users Restricted Rights - "
	    + "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    public static final String UNSPECIFIED_LANGUAGE = "x-unspecified";

    // Configuration Parameters
    public static final String DEFAULT_CJK_LANGUAGE_PARM = "DefaultCJKLanguage";

    /**
     * Used for Han-only text when the fallback is not a CJK code; replaced by the
     * DefaultCJKLanguage parameter when it is set.
     */
    private String defaultCJKLanguage = "ja";


    private int languageFeatureCode;
    private int fallbackLanguageFeatureCode;

    /**
     * Sets the document language from the text unless it is already specified.
     */
    @Override
    public void process(CAS cas) throws AnalysisEngineProcessException {
	/* if language is already set do nothing */
	String existingLanguage = cas.getDocumentLanguage();
	// An existing concrete language, such as "fr", is kept untouched.
	if ((existingLanguage != null) && (existingLanguage.length() > 0)
		&& (!existingLanguage.equals(UNSPECIFIED_LANGUAGE))) {
	    return;
	}

	LowLevelCAS llcas = cas.getLowLevelCAS();
	FeatureStructure docFS = cas.getDocumentAnnotation();
	int addr = llcas.ll_getFSRef(docFS);

	String fallbackLanguage = llcas.ll_getStringValue(addr, fallbackLanguageFeatureCode);

	// An empty fallback becomes the unspecified marker, which is also what identify returns for
	// text with no listed script.
	if ((fallbackLanguage == null) || (fallbackLanguage.length() == 0)) {
	    fallbackLanguage = UNSPECIFIED_LANGUAGE;
	}

	String computedLang = identify(cas.getDocumentText(), fallbackLanguage);
	llcas.ll_setStringValue(addr, languageFeatureCode, computedLang);

    }

    private String identify(String text, String fallback) {
	boolean isHanScriptFound = false;
	// The first char in a listed script decides, so mixed text takes the earliest one. Han only
	// sets a flag and scanning goes on, so Han followed by kana still gives "ja".
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (UScript.getScript(c)) {
	    case UScript.ARABIC:
		return "ar";
	    case UScript.HAN:
		isHanScriptFound = true;
		break;
	    case UScript.HANGUL:
		return "ko";
	    case UScript.HIRAGANA:
	    case UScript.KATAKANA:
		return "ja";
	    case UScript.MONGOLIAN:
		return "mn";
	    case UScript.HEBREW:
		return "he";
	    case UScript.YI:
		return "yi";
	    case UScript.THAI:
		return "th";
	    case UScript.LAO:
		return "lo";
	    }
	}
	if (isHanScriptFound) {
	    // Example: Han text with fallback "zh-TW" keeps "zh-TW"; with "en", or with the
	    // unspecified marker whose first two letters are "x-", the default CJK language is
	    // returned.
	    if ((fallback == null) || (fallback.length() < 2)) {
		return defaultCJKLanguage;
	    }
	    String twoLetter = fallback.substring(0, 2).toLowerCase();
	    if (("ja".equals(twoLetter)) || ("ko".equals(twoLetter))
		    || ("zh".equals(twoLetter))) {
		return fallback;
	    }
	    return defaultCJKLanguage;
	}
	return fallback;
    }

    /**
     * Reads the default CJK language parameter
     */
    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
	// A missing parameter keeps the default "ja".
	String lang = (String) context.getConfigParameterValue(DEFAULT_CJK_LANGUAGE_PARM);
	if (lang != null) {
	    defaultCJKLanguage = lang;
	}

    }

    /** called at reconfiguration */
    @Override
    public void reconfigure() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void typeSystemInit(TypeSystem ts) throws AnalysisEngineProcessException {
	try {
	    languageFeatureCode = getFeatureCodeForName("uima.tcas.DocumentAnnotation:language",
		    ts.getLowLevelTypeSystem());
	    fallbackLanguageFeatureCode = getFeatureCodeForName(
		    "uima.tcas.DocumentAnnotation:fallbackLanguage", ts.getLowLevelTypeSystem());
	} catch (ResourceInitializationException e) {
	    throw new AnalysisEngineProcessException(e);
	}
    }

    @Override
    public void setResultSpecification(ResultSpecification resultSpec) {
	super.setResultSpecification(resultSpec);
    }
}
