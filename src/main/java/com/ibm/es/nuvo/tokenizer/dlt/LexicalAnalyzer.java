/*
 * Tokenizes a text for a given language by running a dictionary session over it and sending the
 * parse callbacks to a ParsingStream. The session is kept between calls and rebuilt only when the
 * base language changes. Consecutive documents in one language therefore reuse the same break
 * iterator and dictionaries.
 */
package com.ibm.es.nuvo.tokenizer.dlt;

import com.ibm.dltj.CapMatrix;
import com.ibm.dltj.DLTException;
import com.ibm.dltj.Dictionary;
import com.ibm.dltj.Session;
import com.ibm.dltj.parser.ParsingStream;

import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates Frost session and calls Frost to tokenize the given examined
 * document.
 */
class LexicalAnalyzer {

	/**
	 * The last analyzed document language and dictionary session.
	 */
	private String lastLang;
	/**
	 * Created by processText. Because lastLang starts as null, the first call always builds it.
	 */
	private Session session;
	
	/**
	 * Local executive resources.
	 */
	private final String breakIterator;
	private final CapMatrix cm;
	private final int dictCacheSize;

	/**
	 * Constructor
	 * @param cm
	 * @param breakIterator file name of the customized break iterator
	 * @param dictCacheSize size of DLTJ's own dictionary cache
	 */
	LexicalAnalyzer(CapMatrix cm, String breakIterator, int dictCacheSize) {
		this.cm = cm;
		this.breakIterator = breakIterator;
		this.dictCacheSize = dictCacheSize;
	}

	/**
	 * Analyzes the text.
	 */
	public void processText(CharacterIterator text, ParsingStream handler, String lang) throws DLTException {

		// Reduces the code to a lower-case base language: "pt_BR" becomes "pt-br" and then "pt",
		// and "x-unspecified" becomes "x". Only this base is compared with lastLang and looked up
		// in dictMap.
		lang = lang.toLowerCase().replace('_', '-');
		String langNoTerritory = lang;
		int pos = langNoTerritory.indexOf('-');
		if (pos != -1) {
			langNoTerritory = lang.substring(0, pos);
		}
		if (!langNoTerritory.equalsIgnoreCase(lastLang)) {
			// Language changed - create new Session with new dictionaries.
			session = new Session(langNoTerritory);
			if (breakIterator != null) {
				session.setBreakIteratorByFilename(breakIterator);
			}
			// Languages missing from dictMap, such as "x", get a session with no dictionaries set.
			// A dictionary that fails to activate is reported and skipped without stopping the
			// others.
			String[] dictNames = dictMap.get(langNoTerritory);
			if (dictNames != null && dictNames.length > 0) {
				Dictionary[] dicts = new Dictionary[dictNames.length];
				for (int i = 0; i < dictNames.length; i++) {
					try {
						dicts[i] = cm.getEntryByFilename(dictNames[i]).activate();
					} catch (DLTException e) {
						e.printStackTrace();
					}
				}
				session.setDictionaries(dicts, null, null);
			}
			// Runs after the dictionaries are activated, and is skipped when the size is 0, which
			// is the value FrostTokenizer passes.
			if (dictCacheSize > 0) {
				cm.deactivateFuzzy(dictCacheSize);
			}

			lastLang = langNoTerritory;
		}

		// Opened per text and closed in finally even when processing throws, so the kept session
		// can be reopened for the next document.
		session.open(1, 1, 0);
		try {
			session.processText(text, handler);
		} finally {
			session.close();
		}
	}

	/**
	 * Language to dictionary mappings.
	 */
	private static final Map<String, String[]> dictMap = new HashMap<String, String[]>();
	static {
		// Keys are lower-case base codes that match the normalized form from processText; each
		// maps to one dictionary file name.
		dictMap.put("ar", new String[] { "ar-XX-Lex.dic" });
		dictMap.put("cs", new String[] { "cs-CZ-Lex.dic" });
		dictMap.put("da", new String[] { "da-DK-Lex.dic" });
		dictMap.put("de", new String[] { "de-XX-Lex.dic" });
		dictMap.put("el", new String[] { "el-GR-Lex.dic" });
		dictMap.put("en", new String[] { "en-XX-Lex.dic" });
		dictMap.put("es", new String[] { "es-ES-Lex.dic" });
		dictMap.put("fi", new String[] { "fi-FI-Lex.dic" });
		dictMap.put("fr", new String[] { "fr-XX-Lex.dic" });
		dictMap.put("it", new String[] { "it-IT-Lex.dic" });
		dictMap.put("ja", new String[] { "ja-JP-Lex.dic" });
		dictMap.put("ko", new String[] { "ko-KR-Lex.dic" });
		dictMap.put("nb", new String[] { "nb-NO-Lex.dic" });
		dictMap.put("nl", new String[] { "nl-NL-Lex.dic" });
		dictMap.put("nn", new String[] { "nn-NO-Lex.dic" });
		dictMap.put("pl", new String[] { "pl-PL-Lex.dic" });
		dictMap.put("pt", new String[] { "pt-XX-Lex.dic" });
		dictMap.put("ru", new String[] { "ru-RU-Lex.dic" });
		dictMap.put("sv", new String[] { "sv-SE-Lex.dic" });
		dictMap.put("zh", new String[] { "zh-XX-Lex.dic" });
	}
}
