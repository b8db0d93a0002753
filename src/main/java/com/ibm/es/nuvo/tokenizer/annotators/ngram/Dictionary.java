/*
 * Contract for finding a dictionary term at a text position, reporting its flags.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import java.util.EnumSet;

public interface Dictionary {

	enum Flag {
		ALPHA, NGRAM
	}

	int lookup(char[] text, int start, EnumSet<Flag> attr);
}
