/*
 * Splits a possibly qualified, possibly aliased column reference into catalog, schema, table and
 * column, where names, dot separators and whitespace are held as separate tokens. normalize must
 * run first: it drops whitespace and an AS token and sets aliased when an alias follows the name,
 * and the getters then pick tokens by the token count. The predicates classify the raw tokens by
 * their first characters only.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public final class TableNameParts {

	private static String footprint = "$Revision$";	//NON-NLS-1$

	com.ibm.fluidquery.googlebigqueryutil.GrowableArray tokens;
	/**
	 * Set only by normalize; once true the getters treat the last token as the alias.
	 */
	boolean aliased = false;

	TableNameParts(com.ibm.fluidquery.googlebigqueryutil.GrowableArray aTokens) {
	    super();
	    tokens = aTokens;
	}

	/**
	 * Tokens already include separators, so nothing is inserted; the builder's initial capacity is
	 * the token count, not the text length.
	 */
	String joinTokens() {
	    int unsorted = tokens.size();
	    StringBuilder result = new StringBuilder(unsorted);
	    for (int i = 0; i < unsorted; i++)
	        result.append((String)tokens.elementAt(i));
	    return result.toString();
	}

	/**
	 * Only each token's first character is checked: the first non-whitespace token must start like
	 * an identifier or with a double quote, and any token starting with '(', '*', '+' or '-' fails
	 * the test.
	 */
	public boolean isIdentifierPath() {
	    int charCount = tokens.size();
	    boolean checkedFirst = false;
	    for (int i = 0; i < charCount; i++) {
	        char c = ((String)tokens.elementAt(i)).charAt(0);
	        if (!CharClassifier.isWhitespace(c)) {
	            if (!checkedFirst && !CharClassifier.isIdentifierStart(c) && c != '\"')
	                return false;
	            checkedFirst = true;
	            if (c == '(' || c == '*' || c == '+' || c == '-')
	                return false;
	        }
	    }
	    return true;
	}


	/**
	 * True only when every token is '*' or whitespace and at least one is '*', as for "*"; "t . *"
	 * gives false because "t" is neither.
	 */
	public boolean hasWildcard() {
	    int charCount = tokens.size();
	    boolean retValue = false;
	    for (int i = 0; i < charCount; i++) {
	        String s = (String)tokens.elementAt(i);
	        if (s.charAt(0) == '*') {
	            retValue = true;
	        } else if (s.charAt(0) == '(') {
	            return false;
	        } else if (!CharClassifier.isWhitespace(s.charAt(0))) {
	            return false;
	        }
	    }
	    return retValue;
	}

	/**
	 * True for a '*' together with other non-whitespace tokens, as in "t . *", and false as soon
	 * as a token starts with '('.
	 */
	public boolean isMixedWildcard() {
	    boolean hasAsterisk = false;
	    boolean hasNonAsterisk = false;
	    int charCount = tokens.size();
	    for (int i = 0; i < charCount; i++) {
	        String s = (String)tokens.elementAt(i);
	        if (s.charAt(0) == '*') {
	            hasAsterisk = true;
	        } else if (s.charAt(0) == '(') {
	            return false;
	        } else if (!CharClassifier.isWhitespace(s.charAt(0))) {
	            hasNonAsterisk = true;
	        }
	    }
	    return hasAsterisk && hasNonAsterisk;
	}

	public com.ibm.fluidquery.googlebigqueryutil.GrowableArray getTokens() {
	    return tokens;
	}

	/**
	 * Expects at least one token and edits the list in place, so a false result can leave tokens
	 * already removed. aMaxParts only decides whether a leading whitespace token is dropped; a
	 * first token that is neither an identifier start nor listed in aIgnoredCharacters fails.
	 */
	public boolean normalize(int aMaxParts, char[] aIgnoredCharacters) {

	    String s = (String)tokens.elementAt(0);
	    if (aMaxParts >= 1) {
	        if (CharClassifier.isWhitespace(s.charAt(0))) {
	            tokens.remove(0);
	        }
	    }

	    s = (String)tokens.elementAt(tokens.size() - 1);
	    if (CharClassifier.isWhitespace(s.charAt(0)))
	        tokens.remove(tokens.size() - 1);

	    for (int i = 0; i < tokens.size(); i++) {
		
	        s = (String)tokens.elementAt(i);
	        if (i == 0) {
	            if (!CharClassifier.isIdentifierStart(s.charAt(0))) {

	                boolean isIgnored = false;
	                for (int j = 0; j < aIgnoredCharacters.length; j++) {
	                    if (s.charAt(0) == aIgnoredCharacters[j]) {
	                        isIgnored = true;
	                        break;
	                    }
	                }
	                if (!isIgnored)
	                    return false;
	            }
	        }

	        if (CharClassifier.isWhitespace(s.charAt(0))) {

	            // A whitespace token just before the last token marks an alias: ["t", ".", "c", "
	            // ", "x"] becomes ["t", ".", "c", "x"] with aliased true.
	            if (i == tokens.size() - 2)
	                aliased = true;

	            tokens.remove(i);
	            // Stepping back after each removal makes the token that moved into position i get
	            // checked too.
	            i--;
            }
	        else if (s.equalsIgnoreCase("AS") && i == tokens.size() - 3) { //$NON-NLS-1$

	            // AS counts only as the third token from the end, so ["c", " ", "AS", " ", "x"]
	            // ends as ["c", "x"] with aliased true.
	            aliased = true;
	            tokens.remove(i);
	            i--;
	        } else if (s.charAt(0) == '(')

	            return false;

	        else if (s.charAt(0) == '*')

	            return false;
	    }
	    return true;
	}

	/**
	 * Only seven or more tokens (eight when aliased) carry a catalog, such as "c . s . t . x" with
	 * separators kept as tokens.
	 */
	public String getCatalog() {
	    if (tokens.size() >= (aliased ? 8 : 7))
	        return (String)tokens.elementAt(0);
	    else
	        return ""; //$NON-NLS-1$
	}

	/**
	 * Five tokens such as s . t . c put the schema first and seven such as k . s . t . c put it
	 * third; aliased lists carry one extra token, and other lengths give an empty string.
	 */
	public String getSchema() {
	    int l = tokens.size();
	    if (aliased) {
	        if (l == 8)
	            return (String)tokens.elementAt(2);
	        if (l == 6)
	            return (String)tokens.elementAt(0);
	    } else {
	        if (l == 7)
	            return (String)tokens.elementAt(2);
	        if (l == 5)
	            return (String)tokens.elementAt(0);
	    }
	    return ""; //$NON-NLS-1$
	}

	/**
	 * Skips the column and its separator: three tokens back from the end, or four when aliased, so
	 * t . c gives t; shorter lists give an empty string.
	 */
	public String getTable() {
	    int l = tokens.size();
	    if (aliased) {
	        if (l >= 4)
	            return (String)tokens.elementAt(l - 4);
	    } else if (l >= 3)
	        return (String)tokens.elementAt(l - 3);
	    return ""; //$NON-NLS-1$
	}

	public String getColumn() {
	    // The last token, or the one before the alias when aliased; expects a non-empty list.
	    return aliased ? (String)tokens.elementAt(tokens.size() - 2) : (String)tokens.elementAt(tokens.size() - 1);
	}

	public boolean isAliased() {
	    return aliased;
	}

}
