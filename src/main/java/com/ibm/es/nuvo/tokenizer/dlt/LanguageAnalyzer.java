/*
 * Guesses a document's language from a language-ID dictionary that the constructor activates once.
 * Each detectLanguage call opens the session on that dictionary and takes the top-ranked guess. It
 * closes the session in a finally block, even when identification throws, and then maps the STL
 * and CTL codes to x-unspecified.
 */
package com.ibm.es.nuvo.tokenizer.dlt;

import com.ibm.dltj.CapMatrix;
import com.ibm.dltj.DLTException;
import com.ibm.dltj.Dictionary;
import com.ibm.dltj.LangIDSession;
import com.ibm.dltj.LanguageGuess;

import java.text.CharacterIterator;

/**
 * Guesses the document language using DLTJ.
 */
class LanguageAnalyzer {
	private final LangIDSession session = new LangIDSession();
	private final Dictionary[] dicts = new Dictionary[1];
	private static final String DICT_NAME = "mul-XX-LangID.dic";

	public LanguageAnalyzer(CapMatrix cm) throws DLTException {
		CapMatrix.Entry entry = cm.getEntryByFilename(DICT_NAME);
		entry.setNoDeactivateFuzzy(true);
		dicts[0] = entry.activate();
	}

    public String detectLanguage(CharacterIterator text) throws DLTException
    {
        // Returned when the session gives no guesses.
        String lang = "x-unspecified";
        session.open(dicts);
        try {
            LanguageGuess langs[] = session.identifyLanguage(text);
            if (langs != null && langs.length > 0) { 
                lang = langs[0].getLanguage();
            }
        } finally {
            session.close();
        }
        if (lang != null) {
            lang = adjustLanguage(lang);
        }
        return lang;
    }
	
	/**
	 * Maps the STL and CTL language codes to "x-unspecified".
	 */
	private String adjustLanguage(String lang) {
	    if ( lang.equalsIgnoreCase("STL")
	      || lang.equalsIgnoreCase("x-STL")
	      || lang.equalsIgnoreCase("CTL")
	      || lang.equalsIgnoreCase("x-CTL")) {
	        lang = "x-unspecified";
	    }
	    
	    return lang;
	}
}
