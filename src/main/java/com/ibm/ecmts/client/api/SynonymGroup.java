package com.ibm.ecmts.client.api;

import java.util.ArrayList;

/**
 * Synonym group that represents all the synonyms for one word.  If the group contains these words:
 *
 * { "test", "exam", "trial", "quiz" }
 *
 * Then a search for the word 'test' would also match 'exam', 'trial', and 'quiz'.
 *
 */
@SuppressWarnings("serial")
public class SynonymGroup extends ArrayList<String> {}
