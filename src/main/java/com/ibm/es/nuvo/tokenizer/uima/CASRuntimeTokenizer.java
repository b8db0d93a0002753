/*
 * Reads a UIMA CAS's document text as one merged stream of regular, n-gram, whitespace and
 * punctuation tokens, and passes TToken objects to a ResultHandler. A stopword cursor is moved
 * forward alongside the tokens so that covered tokens get the STOPWORD flag. Regular tokens that
 * contain wildcards are split into pieces. Sentence breaks are added after '?', '.', '!' or an
 * ideographic full stop once whitespace or a spaced n-gram follows. If an underscore is seen, the
 * text is rebuilt into one string and sent to the handler as an extra field.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TToken;
import com.ibm.es.nuvo.tokenizer.TokenTooLongException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

import org.apache.uima.cas.CAS;

public class CASRuntimeTokenizer extends AbstractCASTokenizer {
	private static final String copyright = "Acme Confidential OCO Source Materials " + "\u00A9" + " Copyright Acme Systems Inc. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";
	private static final Logger s_logger = Logger.getLogger(CASRuntimeTokenizer.class.getName());
	/**
	 * Buffer handed to generateRegularTokens for each regular token and then read back from last
	 * to first; it is an instance field, so its contents carry between calls.
	 */
	private List<TToken> tokens = new ArrayList<TToken>();
	/**
	 * Set by generateWildCardTokens when an unescaped '*' or '?' appears, and reset at the start
	 * of each extraction.
	 */
	private boolean containsWildcard = false;
	/**
	 * Set when a quote, backtick or dash shows up in punctuation or inside a wildcard split, and
	 * reset at the start of each extraction.
	 */
	private boolean containsSingleQuoteOrDash = false;

	/**
	 * Walks the aggregated iterator once and keeps the sentence, escape and underscore state
	 * across tokens, so the order of tokens decides which breaks and wildcard pieces are emitted.
	 */
	@Override
	protected void extractAnnotations(CAS tcas, ResultHandler handler, int chunkBeginPosition, boolean isLastChunk, int chunkEndPosition) {

		boolean allowPunctuationSearch = handler.isPunctuationSearchEnabled();
		String originalText = tcas.getDocumentText();

		RegularTokenIterator it1 = new RegularTokenIterator(tcas, true, usePuncForMathSymbol, usePuncForCurrencySymbol);
		NgramTokenIterator it2 = new NgramTokenIterator(tcas, true);

		TokenIteratorAggregator it = new TokenIteratorAggregator(new WildcardTokenIterator(it1), it2);

		StopwordIterator itStw = new StopwordIterator(tcas);
		// Primes the stopword cursor; a null cursor means no stopword remains, and every later
		// check skips it.
		if (!itStw.next()) {
			itStw = null;
		}

		containsSingleQuoteOrDash = false;
		containsWildcard = false;
		int tokBegin = 0, tokEnd = Integer.MAX_VALUE;
		// Collects regular token text, with each run of whitespace or non-underscore punctuation
		// collapsed to one space, so "foo_bar  x" becomes "foo_bar x".
		String underscoreSearchString = "";

		// track whether an underscore was found
		boolean foundUnderscore = false;
		// sentenceBreakNeeded means the last token ended in a break character;
		// previousSenteceExist means content was emitted since the last break, which keeps breaks
		// from being emitted back to back.
		boolean sentenceBreakNeeded = false;
		boolean previousSenteceExist = false;
		boolean lastWasEscaped = false;

		boolean isCJK = isCJK(tcas.getDocumentLanguage());

		while (it.next()) {
			tokBegin = it.getBegin();
			tokEnd = it.getEnd();
			CharSequence tokStr;

			// Moves the stopword cursor one step once it ends before this token begins, so that it
			// stays near the current position.
			if (itStw != null) {
				if (itStw.getEnd() < tokBegin) {
					if (!itStw.next()) {
						itStw = null;
					}
				}
			}

			try {
				switch (it.getTokenType()) {
					case REGULAR:
						// add the regular token
						tokStr = it.getOriginal();
						EnumSet<TokenIterator.TokenProperty> tProps = it.getTokenProperties();

						// A token counts as a stopword only if the stopword span fully covers it.
						boolean isStopword = itStw == null ? false : (itStw.getBegin() <= tokBegin && itStw.getEnd() >= tokEnd);
						boolean isAllUpper = tProps.contains(TokenIterator.TokenProperty.ALL_UPPER);
						boolean hasWildcard = tProps.contains(TokenIterator.TokenProperty.HAS_WILDCARD);

						generateRegularTokens(tokens, it, true);
						// Tokens are sent to the handler from last to first. When the token has a
						// wildcard, the whole split list is added once in their place.
						for (int i = tokens.size() - 1; i >= 0; i--) {
							TToken token1 = tokens.get(i);

							// In the wildcard case the first pass sends the split pieces of the
							// whole token and then breaks, so the entries in tokens are not sent.
							if (hasWildcard) {
								List<TToken> wildCardTokens = generateWildCardTokens(tProps, tokStr, lastWasEscaped);
								for (int j = 0; j < wildCardTokens.size(); j++) {
									handler.addToken(wildCardTokens.get(j), tokBegin, tokEnd);
								}
								break;
							} else {
								if (isStopword) {
									token1.addProperty(TToken.Property.STOPWORD);
								}
								if (isAllUpper) {
									token1.addProperty(TToken.Property.ALL_UPPER);
								}

								handler.addToken(token1, tokBegin, tokEnd);
							}
						}
						lastWasEscaped = false;
						underscoreSearchString += tokStr;

						// A token ending in '?' asks for a break, but a token made only of '?'
						// characters, such as "??", does not by itself mark a sentence as present.
						if (tokStr.charAt(tokStr.length() - 1) == '?') {
							sentenceBreakNeeded = true;
							if (moreThanQuestionMark(tokStr)) {
								previousSenteceExist = tokens.size() > 0 ? true : previousSenteceExist;
							}
						} else {
							sentenceBreakNeeded = false;
							previousSenteceExist = tokens.size() > 0 ? true : previousSenteceExist;
						}
						break;
					case NGRAM:
						EnumSet<TokenIterator.TokenProperty> tProps2 = it.getTokenProperties();

						TToken token = TToken.newToken(it.getOriginal(), TToken.Type.NGRAM);

						// A pending break is emitted before an n-gram only if the text has a space
						// at the n-gram's start. If text follows the n-gram, the n-gram is
						// dropped. At the very end of the text, a two-character n-gram such as "
						// x" is instead sent as the wildcard n-gram "x*".
						if (sentenceBreakNeeded && previousSenteceExist) {
							String firstChar = getCharacterAtIndex(originalText, it.getBegin());
							if (firstChar != null && firstChar.equalsIgnoreCase(" ")) {
								handler.addToken(TToken.newSentenceBreak(), it.getBegin(), it.getEnd());
								previousSenteceExist = false;
								sentenceBreakNeeded = false;

								if (isMoreToCome(originalText, it.getEnd())) {
									continue;
								} else if (it.getOriginal().length() == 2 && it.getOriginal().charAt(0) == ' ') {

									token = TToken.newToken(it.getOriginal().subSequence(1, 2) + "*", TToken.Type.NGRAM);
									token.addProperty(TToken.Property.HAS_WILDCARD);

									handler.addToken(token, tokBegin, tokEnd);
									previousSenteceExist = true;
									sentenceBreakNeeded = false;
									continue;
								}
							}
						}
						if (tProps2.contains(TokenIterator.TokenProperty.HAS_WILDCARD)) {
							token.addProperty(TToken.Property.HAS_WILDCARD);
						}
						handler.addToken(token, tokBegin, tokEnd);
						previousSenteceExist = true;
						sentenceBreakNeeded = false;
						break;
					case WHITESPACE:
						// Replace the whitespace with a single space
						if (!underscoreSearchString.endsWith(" ")) {
							underscoreSearchString += " ";
						}
						// Whitespace emits the pending break and always clears the request.
						if (sentenceBreakNeeded && previousSenteceExist) {
							handler.addToken(TToken.newSentenceBreak(), it.getBegin(), it.getEnd());
							previousSenteceExist = false;
						}
						sentenceBreakNeeded = false;
						break;
					case PUNCTUATION:
						// Add the punctuation if the token is not empty
						if (it.getEnd() > it.getBegin()) {
							tokStr = it.getOriginal();
							if (tokStr.equals("_")) {
								underscoreSearchString += "_";
								foundUnderscore = true;
							} else {
								if (!underscoreSearchString.endsWith(" ")) {
									underscoreSearchString += " ";
								}
							}
							if (allowPunctuationSearch) {
								// Each character is sent as its own PUNCTUATION token. A first
								// backslash is held as an escape; a second one emits one
								// backslash. The escape state carries into the next regular token,
								// where a leading '*' or '?' is taken literally.
								for (int i = 0; i < tokStr.length(); i++) {

									char currentChar = tokStr.charAt(i);
									if (currentChar == 0x27 || currentChar == 0x60 || currentChar == 0x2D) {
										containsSingleQuoteOrDash = true;
									}

									if (currentChar == 0x5C) {
										if (lastWasEscaped) {
											handler.addToken(TToken.newToken(String.valueOf(currentChar), TToken.Type.PUNCTUATION), it.getBegin(), it.getEnd());
											sentenceBreakNeeded = false;
											lastWasEscaped = false;
										} else {
											lastWasEscaped = true;
										}
									} else {
										lastWasEscaped = false;

										handler.addToken(TToken.newToken(String.valueOf(currentChar), TToken.Type.PUNCTUATION), it.getBegin(), it.getEnd());
										// '.' and '!' only ask for a break, while U+3002 in zh, ja
										// or ko text emits one at once.
										if (currentChar == 0x2E || currentChar == 0x21) {
											sentenceBreakNeeded = true;
										}

										else if (currentChar == 0x3002 && isCJK) {
											handler.addToken(TToken.newSentenceBreak(), it.getBegin(), it.getEnd());
											sentenceBreakNeeded = false;
										} else {
											sentenceBreakNeeded = false;
										}

									}
								}
							}
						}
						break;
				}
			} catch (TokenTooLongException e) {
				s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
			}
		}
		// The field is added only if a lone "_" punctuation token was seen.
		if (foundUnderscore) {
			handler.addField("UNDERSCORE_TOKEN_FIELD", underscoreSearchString);
		}

	}

	/**
	 * Returns the one-character string at index, or null when index is outside the text.
	 */
	private String getCharacterAtIndex(String originalText, int index) {
		if (index >= 0 && index < originalText.length()) {
			return Character.toString(originalText.charAt(index));
		}
		return null;
	}

	/**
	 * True when index lies inside the text, that is, when an n-gram ending there is followed by
	 * more characters.
	 */
	private boolean isMoreToCome(String originalText, int index) {
		if (index >= 0 && index < originalText.length()) {
			return true;
		}
		return false;
	}

	/**
	 * True if any character is not '?': "a?" gives true, while "??" and an empty sequence give
	 * false.
	 */
	private boolean moreThanQuestionMark(CharSequence token) {
		for (int i = 0; i < token.length(); i++) {
			if (token.charAt(i) != '?') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-insensitive match on the two-letter codes zh, ja and ko; null gives false.
	 */
	private boolean isCJK(String language) {
		if (language != null) {
			return ((language.equalsIgnoreCase("zh")) || (language.equalsIgnoreCase("ja")) || (language.equalsIgnoreCase("ko")));
		}

		return false;
	}

	/**
	 * Cuts the token at each special character. Each span between cuts becomes an ORIGINAL token,
	 * flagged HAS_WILDCARD if an unescaped '*' or '?' fell inside it. A special character becomes
	 * a PUNCTUATION token, except a backslash, which uses up the next character and emits '*', '?'
	 * or '\' literally.
	 */
	private List<TToken> generateWildCardTokens(EnumSet<TokenIterator.TokenProperty> tProps, CharSequence tokStr, boolean lastWasEscaped) {
		List<TToken> result = new ArrayList<TToken>();

		int lastTokenBreak = 0;
		boolean containsWildcard = false;
		for (int i = 0; i < tokStr.length(); i++) {
			// An escape left over from the previous punctuation makes a leading '*' or '?' a
			// literal PUNCTUATION token, and the next span starts after it.
			if (i == 0 && lastWasEscaped && (tokStr.charAt(0) == '*' || tokStr.charAt(0) == '?')) {
				if (tokStr.charAt(i) == '*') {
					result.add(TToken.newToken("*", TToken.Type.PUNCTUATION));
				} else if (tokStr.charAt(i) == '?') {
					result.add(TToken.newToken("?", TToken.Type.PUNCTUATION));
				}
				lastTokenBreak = i + 1;
			}

			if (isSpecial(tokStr.charAt(i))) {
				if ((i - lastTokenBreak) > 0) {
					TToken token1 = TToken.newToken(tokStr.subSequence(lastTokenBreak, i), TToken.Type.ORIGINAL);
					if (containsWildcard) {
						token1.addProperty(TToken.Property.HAS_WILDCARD);
					}
					result.add(token1);
				}

				if (tokStr.charAt(i) == '\\') {
					i++;
					if (tokStr.charAt(i) == '*') {
						result.add(TToken.newToken("*", TToken.Type.PUNCTUATION));
					} else if (tokStr.charAt(i) == '?') {
						result.add(TToken.newToken("?", TToken.Type.PUNCTUATION));
					} else if (tokStr.charAt(i) == '\\') {
						result.add(TToken.newToken("\\", TToken.Type.PUNCTUATION));
					}
				} else {
					if (tokStr.charAt(i) == '\'' || tokStr.charAt(i) == '`' || tokStr.charAt(i) == '-') {
						containsSingleQuoteOrDash = true;
					}
					result.add(TToken.newToken(tokStr.subSequence(i, i + 1), TToken.Type.PUNCTUATION));
				}
				lastTokenBreak = i + 1;
				containsWildcard = false;
			} else if ((tokStr.charAt(i) == '?' || tokStr.charAt(i) == '*') && (i != 0 || !lastWasEscaped)) {
				containsWildcard = true;
				this.containsWildcard = true;
			}
		}

		// Text left after the last cut becomes the final ORIGINAL token.
		if ((tokStr.length() - lastTokenBreak) > 0) {
			String str = tokStr.subSequence(lastTokenBreak, tokStr.length()).toString();
			TToken token1 = TToken.newToken(str, TToken.Type.ORIGINAL);
			if (containsWildcard) {
				this.containsWildcard = true;
				token1.addProperty(TToken.Property.HAS_WILDCARD);
			}
			result.add(token1);
		}

		return result;
	}

	/**
	 * Tests the character as a one-character string against the special-character list, which
	 * holds no wildcard characters.
	 */
	private boolean isSpecial(char charAt) {
		return InyoConstants.specialCharacterListWithoutWildCard.contains(String.valueOf(charAt));
	}

	/**
	 * Treats the whole CAS as one final chunk starting at 0 with an end of -1.
	 */
	@Override
	protected void extractAnnotations(CAS cas, ResultHandler handler) {
		extractAnnotations(cas, handler, 0, true, -1);
	}

	/**
	 * Does no language identification and always returns null.
	 */
	@Override
	public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) {
		return null;
	}

}
