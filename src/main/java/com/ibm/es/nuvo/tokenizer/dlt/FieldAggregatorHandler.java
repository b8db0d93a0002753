/*
 * Receives the parser's callbacks for one document in text order and turns each reported span into
 * TToken objects passed to a ResultHandler. startDocument must be called before parsing, to bind
 * the handler, the text and the iterator the lemma generator reads, and to reset the counters. Any
 * characters between the end of one reported span and the start of the next are emitted as a
 * single whitespace token. Standard words may add a lemma token as well as the original. Unknown
 * spans are mapped by word class. Punctuation is copied as is.
 */
package com.ibm.es.nuvo.tokenizer.dlt;

import com.ibm.dltj.DLTException;
import com.ibm.dltj.Gloss;
import com.ibm.dltj.GlossCollection;
import com.ibm.dltj.UniLexAnalyzer;
import com.ibm.dltj.gloss.LemmaGenerator;
import com.ibm.dltj.gloss.MidGloss;
import com.ibm.dltj.parser.ParsingStream;
import com.ibm.dltj.parser.RBBICategory;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TToken;
import com.ibm.es.nuvo.tokenizer.TokenTooLongException;

import java.text.CharacterIterator;
import java.util.logging.Logger;

/**
 * Implements DLTJ handler of tokens. Tokens given by DLTJ are agregated in the resulting field string.
 */
public class FieldAggregatorHandler implements ParsingStream {
	private static final Logger s_logger = Logger.getLogger(FieldAggregatorHandler.class.getName());

	/**
	 * Receives every token; startDocument rebinds it for each document.
	 */
	private ResultHandler aggregator;
	/**
	 * Counts word tokens emitted for the current document; startDocument and reset set it back to
	 * 0.
	 */
	private int location = 0;

	/**
	 * Reused for every lemma and cleared at the start of each createStd call, so a previous word's
	 * lemma never carries over.
	 */
	private StringBuffer lemma = new StringBuffer();
	private CharSequence text = null;
	/**
	 * Given to the lemma generator with the same begin and end offsets that are applied to text,
	 * so both must hold the same characters.
	 */
	private CharacterIterator iter = null;

	/**
	 * End offset of the last reported span. If the next span begins later, the characters in
	 * between become one whitespace token: a previous end of 5 and a next begin of 7 give
	 * whitespace over 5..7.
	 */
	private int previousEnd;

	void startDocument(ResultHandler handler, CharSequence textToAnalyze, CharacterIterator charIter) {
		aggregator = handler;
		text = textToAnalyze;
		iter = charIter;
		location = 0;
		previousEnd = 0;
	}

	@Override public void close() {
		// do nothing
	}

	@Override public void reset(UniLexAnalyzer parent) {
		location = 0;
		previousEnd = 0;
	}

	@Override public void createStd(int routeID, int begin, int end, GlossCollection systems) {
		// before we start, fill in the gap since last token
		if (previousEnd < begin) {
			try {
				aggregator.addToken(TToken.newWhitespace(), previousEnd, begin);
			} catch (TokenTooLongException e) {
				// Logged and swallowed, so one oversized span does not stop the rest of the
				// document.
				s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
			}
		}
		previousEnd = end;
		location++;

		boolean hasLemma = false;
		lemma.setLength(0);
		// A lemma is produced only when the glosses include a MidGloss with a lemma generator. A
		// DLTException leaves hasLemma false, and the word is then emitted as ORIGINAL only.
		Gloss gloss = systems.getGloss(MidGloss.class);
		if (gloss != null) {
			MidGloss mid = (MidGloss) (Object) gloss;
			LemmaGenerator lemmaGen = mid.getLemmaGloss();
			if (lemmaGen != null) {
				try {
					lemmaGen.getLemma(iter, begin, end, lemma);
					hasLemma = true;
				} catch (DLTException e) {
					// Allow hasLemma to remain false.
				}
			}
		}
		
		try {
			if (hasLemma) {
				// Lengths are compared first, and only lemmas of equal length are checked
				// character by character, ignoring case. For "Run" with lemma "run" one BOTH token
				// results. For "dogs" with lemma "dog" the lengths 4 and 3 differ, so ORIGINAL and
				// LEMMA tokens are both added over the same begin..end.
				boolean lemmaEqualsOriginal = (lemma.length() == end - begin);
				if (lemmaEqualsOriginal) { // Need to compare more closely
					for (int i=0; i<lemma.length(); i++) {
						if ( Character.toLowerCase(lemma.charAt(i)) 
								!= Character.toLowerCase(text.charAt(begin+i))) {
							lemmaEqualsOriginal = false;
							break;
						}
					}
				}
				
				if (lemmaEqualsOriginal) {
					aggregator.addToken(TToken.newToken(text, begin, end, TToken.Type.BOTH), begin, end);
				} else {
					aggregator.addToken(TToken.newToken(text, begin, end, TToken.Type.ORIGINAL), begin, end);
					aggregator.addToken(TToken.newToken(lemma, 0, lemma.length(), TToken.Type.LEMMA), begin, end);
				}
			} else {
				aggregator.addToken(TToken.newToken(text, begin, end, TToken.Type.ORIGINAL), begin, end);
			}
		} catch (TokenTooLongException e) {
			s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
		}
	}

	@Override public void createUnknown(int routeID, int begin, int end, int wordClass) {
		// before we start, fill in the gap since last token
		if (previousEnd < begin) {
			try {
				aggregator.addToken(TToken.newWhitespace(), previousEnd, begin);
			} catch (TokenTooLongException e) {
				s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
			}
		}
		// Updated even for classes that emit nothing, so a skipped span is not later filled in as
		// whitespace.
		previousEnd = end;
		
		// word classes 2..9 produce no token
		if (wordClass >= 10 || wordClass <= 1) {
			try {
				// Word categories are checked first, so a word class outside 2..9 takes this path
				// before the switch is reached.
				if (RBBICategory.isWord(wordClass)) {
					location++;
					aggregator.addToken(TToken.newToken(text, begin, end, TToken.Type.ORIGINAL), begin, end);
				} else {
					switch (wordClass) {
					case 1:
						aggregator.addToken(TToken.newToken(text, begin, end, TToken.Type.PUNCTUATION), begin, end);
						break;
					case 10:
						aggregator.addToken(TToken.newWhitespace(), begin, end);
						break;
					case 11:
					case 13:
						aggregator.addToken(TToken.newSentenceBreak(), begin, end);
						break;
					default:
						location++;
						aggregator.addToken(TToken.newToken(text, begin, end, TToken.Type.ORIGINAL), begin, end);
						break;
					}
				}
			} catch (TokenTooLongException e) {
				s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
			}
		}
	}

	/**
	 * Breakpoints emit no token and leave previousEnd unchanged.
	 */
	@Override public void createBreakpoint(int routeID, int begin, int end) {
		// no-op
	}

	@Override public void createPunctuation(int routeID, int begin, int end, int flags) {
		// before we start, fill in the gap since last token
		if (previousEnd < begin) {
			try {
				aggregator.addToken(TToken.newWhitespace(), previousEnd, begin);
			} catch (TokenTooLongException e) {
				s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
			}
		}
		previousEnd = end;
		
		try {
			aggregator.addToken(TToken.newToken(text, begin, end, TToken.Type.PUNCTUATION), begin, end);
		} catch (TokenTooLongException e) {
			s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
		}
	}

	/**
	 * Groups are not tracked: the id returned is 0 and closeGroup ignores it.
	 */
	@Override public int startGroup(int routeID, int begin, int end) {
		return 0;
	}

	@Override public void closeGroup(int groupID) {
		// do nothing
	}

	@Override public void fork() {
		// do nothing
	}

	@Override public void addToFork() {
		// do nothing
	}

	@Override public void mergeRoutes(int numRoutes) {
		// do nothing
	}
}
