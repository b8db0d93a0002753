/*
 * Stand-in for outside code that can't be had: the dltj lemma gloss of a dictionary word; gives
 * the lemma that the lexicon lists for the word form.
 */
package com.ibm.dltj.gloss;

import com.ibm.dltj.DLTException;

import java.text.CharacterIterator;

public class LemmaGenerator
{
    private final String lemma;

    public LemmaGenerator(String lemma)
    {
        this.lemma = lemma;
    }

    /**
     * Appends the lemma of the word at [begin, end) of the text to the buffer.
     *
     * @throws DLTException if the range is not within the text
     */
    public void getLemma(CharacterIterator text, int begin, int end, StringBuffer lemmaBuffer) throws DLTException
    {
        if (begin < text.getBeginIndex() || end > text.getEndIndex() || begin >= end)
        {
            throw new DLTException("No word at " + begin + "-" + end);
        }
        lemmaBuffer.append(lemma);
    }
}
