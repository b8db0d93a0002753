/*
 * Stand-in for outside code that can't be had: the dltj word categories that a parsing session
 * gives the words it finds in no dictionary (createUnknown of parser.ParsingStream).
 */
package com.ibm.dltj.parser;

public final class RBBICategory
{
    /** a number */
    public static final int NUMBER = 100;
    /** a word of letters */
    public static final int LETTER = 200;
    /** a word of kana */
    public static final int KANA = 300;
    /** a word of ideographs */
    public static final int IDEO = 400;
    private static final int WORD_END = 500;

    private RBBICategory()
    {
    }

    /**
     * @return whether the category is one of a word (numbers, letters, kana, ideographs)
     */
    public static boolean isWord(int category)
    {
        return category >= NUMBER && category < WORD_END;
    }
}
