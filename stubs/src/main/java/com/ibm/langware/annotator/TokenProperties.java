/*
 * Stand-in for outside code that can't be had: the property bits of a token annotation
 * (uima.tt.TokenAnnotation:tokenProperties) of the lexical annotator.
 */
package com.ibm.langware.annotator;

public class TokenProperties
{
    /** punctuation or symbol */
    private static final int SPECIAL = 1;
    /** made by the n-gram tokenizer */
    private static final int NGRAM = 2;
    /** number or math symbol */
    private static final int NUMERIC = 4;

    private int bits;

    public void reset()
    {
        bits = 0;
    }

    public void setSpecial(boolean on)
    {
        set(SPECIAL, on);
    }

    public void setNgram(boolean on)
    {
        set(NGRAM, on);
    }

    public void setNumeric(boolean on)
    {
        set(NUMERIC, on);
    }

    public boolean hasSpecial()
    {
        return (bits & SPECIAL) != 0;
    }

    public boolean hasNgram()
    {
        return (bits & NGRAM) != 0;
    }

    public boolean hasNumeric()
    {
        return (bits & NUMERIC) != 0;
    }

    /**
     * @return the bit set as stored in the token annotation
     */
    public int getInt()
    {
        return bits;
    }

    private void set(int bit, boolean on)
    {
        bits = on ? (bits | bit) : (bits & ~bit);
    }
}
