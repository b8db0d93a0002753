/*
 * Stand-in for outside code that can't be had: one result of the dltj language identification.
 */
package com.ibm.dltj;

/**
 * A language together with its score (matches found in the text) and confidence (share of the
 * examined units that the language accounts for, 0 to 100).
 */
public class LanguageGuess
{
    private final String language;
    private final int score;
    private final int confidence;

    LanguageGuess(String language, int score, int confidence)
    {
        this.language = language;
        this.score = score;
        this.confidence = confidence;
    }

    public String getLanguage()
    {
        return language;
    }

    public int getScore()
    {
        return score;
    }

    public int getConfidence()
    {
        return confidence;
    }
}
