package com.ibm.fluidquery.googlebigqueryphoenix.api.parser;

/**
 * Settings of the SQL parser.
 */
public final class ParserConfig {

    /**
     * The SQL standards whose reserved words the parser knows.
     */
    public enum Standard {
        /**
         * The only standard; ReservedWords.forStandard lists its words.
         */
        SQL2003
    }

    private ParserConfig() {
    }
}
